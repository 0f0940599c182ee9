/*
 * Exposes only the ID, by which processes are killed and logged.
 */
package obvatia.loadbalancer;

/**
 * A scheduled process of a plant, as the load balancer hands it to a server of the cluster.
 */
public interface IPlantProcess
{
	public long getID();
}
