package obvatia.forms;

public class DlgExport
{
}
