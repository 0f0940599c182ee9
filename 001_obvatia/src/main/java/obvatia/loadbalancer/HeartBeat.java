/*
 * A mutable, serializable pair of the reporting server and its status. Both fields start null, and
 * LoadBalancerMaster.startProcess skips any heart beat whose status is still null.
 */
package obvatia.loadbalancer;

import java.io.Serializable;

public class HeartBeat implements IHeartBeat, Serializable
{
	private static final long serialVersionUID = 1L;

	private IApplicationServer appServer;
	private HeartBeatStatus status;

	public IApplicationServer getAppServer()
	{
		return appServer;
	}

	public void setAppServer(IApplicationServer appServer)
	{
		this.appServer = appServer;
	}

	public HeartBeatStatus getStatus()
	{
		return status;
	}

	public void setStatus(HeartBeatStatus status)
	{
		this.status = status;
	}
}
