package obvatia.forms;

public class MainUI
{
}
