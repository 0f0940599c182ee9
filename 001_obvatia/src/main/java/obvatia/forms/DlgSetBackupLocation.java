package obvatia.forms;

public class DlgSetBackupLocation
{
}
