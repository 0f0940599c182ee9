package obvatia.forms;

public class JABSFaddingLabelServer
{
}
