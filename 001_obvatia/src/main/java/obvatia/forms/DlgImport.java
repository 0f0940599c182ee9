package obvatia.forms;

public class DlgImport
{
}
