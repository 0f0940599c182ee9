/*
 * Adds a master test and the building of this server's own heart beat to the shared contract.
 */
package obvatia.loadbalancer;

/**
 * The load balancer of a server that runs what the master of its cluster hands it.
 */
public interface ISlaveAppServer extends ILoadBalancerAppServer
{
	public boolean isMaster();

	public IHeartBeat fillHeartBeat(IApplicationServer applicationServer);
}
