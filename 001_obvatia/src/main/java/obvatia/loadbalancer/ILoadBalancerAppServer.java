/*
 * The contract shared by slave and master load balancers: identity within the cluster, start and
 * stop of the service, and starting and killing processes, each answered with the resulting heart
 * beat. It also covers refresh requests to the master and logging helpers. startProcess may refuse
 * a process with ServerArchipelException.
 */
package obvatia.loadbalancer;

import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;

/**
 * The load balancer of one server of a cluster (as slave or as master): it runs the scheduled
 * processes handed to it and watches the other servers.
 */
public interface ILoadBalancerAppServer
{
	public long getAppServerClusterId();

	public long getActualApplicationServerId();

	public IApplicationServer getMasterInMyCluster();

	public void startService();

	public void stopService();

	public void killAllRunningProcesses();

	public void informMasterForRefresh(boolean plantProcessList, boolean slaveList);

	public IHeartBeat startProcess(Timestamp startedTime, IPlantProcess pp, boolean startedFromClient) throws ServerArchipelException;

	public IHeartBeat killProcess(long plantProcessId);

	/**
	 * Answers the master's heart beat with one for this server.
	 */
	public IHeartBeat getSlaveHeartBeat(IHeartBeat masterHeartBeat);

	public boolean isDebugEnabled();

	public void debug(String message);

	public void log(Exception e);

	public void log(Exception e, String message);

	public void log(String message);
}
