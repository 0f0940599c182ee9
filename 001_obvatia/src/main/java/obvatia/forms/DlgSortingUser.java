package obvatia.forms;

public class DlgSortingUser
{
}
