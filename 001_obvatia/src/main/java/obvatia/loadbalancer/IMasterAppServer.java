package obvatia.loadbalancer;

public interface IMasterAppServer
{
}
