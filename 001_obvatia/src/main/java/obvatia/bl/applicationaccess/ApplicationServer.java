/*
 * Persistent application server entry holding a name, a port and a key. It implements the load
 * balancer's IApplicationServer, so the same object can be handed to load-balancing code, and
 * AppServerClusterContent extends it to add cluster state.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.loadbalancer.IApplicationServer;

public class ApplicationServer extends PersistentObject implements IApplicationServer {

	private static final long serialVersionUID = 1L;

	public ApplicationServer() {
		super();
	}

	public ApplicationServer(long id) {
		this();
		setID(id);
	}

	private String serverName;
	/**
	 * Plain int with no range check; it stays 0 until set.
	 */
	private int serverPort;
	private String serverKey;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getServerKey() {
		return serverKey;
	}

	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}

}
