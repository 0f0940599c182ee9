package obvatia.bl.session;

public class TaskUpdateServerCache
{
}
