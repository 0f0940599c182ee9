package obvatia.loadbalancer;

public class MyProcessExecutor
{
}
