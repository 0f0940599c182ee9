/*
 * Tracks this server's processes as services are added and removed. stopUpdate ends the updating,
 * and setLoadBalancer gives the load balancer the updater works with.
 */
package obvatia.loadbalancer;

/**
 * Keeps the fail-over records of the processes this server runs up to date.
 */
public interface IUpdateFailoverProcess
{
	public void addService(IPlantProcess pp);

	public void removeService(IPlantProcess pp);

	public void removeFailOverProcess(long plantProcessId);

	public void stopUpdate();

	public void setLoadBalancer(ILoadBalancerAppServer loadBalancer);
}
