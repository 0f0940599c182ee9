package obvatia.loadbalancer;

public interface IHeartBeat
{
}
