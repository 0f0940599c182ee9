package obvatia.loadbalancer;

public interface ISlaveAppServer
{
}
