package obvatia.forms;

public class DlgDBLoggingTool
{
}
