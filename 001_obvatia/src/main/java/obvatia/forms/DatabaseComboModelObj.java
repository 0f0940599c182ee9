package obvatia.forms;

public class DatabaseComboModelObj
{
}
