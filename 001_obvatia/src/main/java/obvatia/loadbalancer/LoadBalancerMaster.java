package obvatia.loadbalancer;

public class LoadBalancerMaster
{
}
