package obvatia.loadbalancer;

public class HeartBeat
{
}
