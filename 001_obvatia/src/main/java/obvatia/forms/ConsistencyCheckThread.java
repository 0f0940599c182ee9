package obvatia.forms;

public class ConsistencyCheckThread
{
}
