package obvatia.forms;

public class UserPermissions
{
}
