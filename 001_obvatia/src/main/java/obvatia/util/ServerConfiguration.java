/*
 * Carries an immutable host and RMI registry port pair; it is Serializable so it can be sent
 * between processes, and toString gives "host:port".
 */
package obvatia.util;

import java.io.Serializable;

/** An application server a client may connect to: its host and the port of its RMI registry. */
public class ServerConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String hostName;
	private final int port;

	public ServerConfiguration(String hostName, int port) {
		this.hostName = hostName;
		this.port = port;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return hostName + ":" + port;
	}
}
