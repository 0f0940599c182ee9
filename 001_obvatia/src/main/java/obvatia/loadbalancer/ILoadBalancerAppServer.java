package obvatia.loadbalancer;

public interface ILoadBalancerAppServer
{
}
