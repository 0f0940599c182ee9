package obvatia.forms;

public class DlgLogin
{
}
