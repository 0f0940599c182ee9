package obvatia.loadbalancer;

public class ProcessExecutor
{
}
