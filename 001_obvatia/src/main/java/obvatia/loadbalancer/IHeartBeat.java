/*
 * A read-only view of a heart beat; HeartBeat is its settable implementation.
 */
package obvatia.loadbalancer;

/**
 * What one server of a cluster reports of itself to the master.
 */
public interface IHeartBeat
{
	public IApplicationServer getAppServer();

	public HeartBeatStatus getStatus();
}
