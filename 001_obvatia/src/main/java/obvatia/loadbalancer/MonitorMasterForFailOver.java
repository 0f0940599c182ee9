package obvatia.loadbalancer;

public class MonitorMasterForFailOver
{
}
