/*
 * Adds to the shared contract what only a master does: building and fetching the heart beats of
 * cluster members, caching them by server ID, replacing the list of available servers and
 * rereading the scheduled processes.
 */
package obvatia.loadbalancer;

import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;

import java.util.ArrayList;

/**
 * The load balancer of the master of a cluster: it polls the heart beats of the other servers
 * and hands out the scheduled processes.
 */
public interface IMasterAppServer extends ILoadBalancerAppServer
{
	public IHeartBeat fillHeartBeat(ApplicationServer applicationServer);

	public IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat, AppServerClusterContent appServerClusterContent);

	public void updateHeartBeat(long applicationServerId, IHeartBeat heartBeat);

	public void updateListOfAvailableServersInCluster(ArrayList<AppServerClusterContent> availableServers);

	public void maintainPlantProcessList();
}
