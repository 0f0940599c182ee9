package obvatia.forms;

public class DatabaseComboModel
{
}
