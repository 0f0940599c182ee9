/*
 * Three read-only accessors: the numeric ID, the host name and the port.
 */
package obvatia.loadbalancer;

/**
 * An application server of a cluster: its key and where its remote bridge is bound.
 */
public interface IApplicationServer
{
	public long getID();

	public String getServerName();

	public int getServerPort();
}
