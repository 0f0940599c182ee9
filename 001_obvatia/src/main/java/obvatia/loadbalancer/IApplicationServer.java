package obvatia.loadbalancer;

public interface IApplicationServer
{
}
