package obvatia.forms;

public class MyFileChooser
{
}
