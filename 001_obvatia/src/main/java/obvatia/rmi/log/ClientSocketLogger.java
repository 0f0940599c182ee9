/*
 * Holds one logger for the whole process. Once configured, it replaces the global RMI socket
 * factory with one that delegates to the default factory. That factory writes every outgoing
 * connection, every failed connection and every listening socket to a message queue log.
 */
package obvatia.rmi.log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import obvatia.util.MessageQueueThread;
import obvatia.util.PropertiesChecked;

/**
 * Logs the network connections of the client (RMI sockets to the servers and back) into
 * ClientSocketLog.log in the user's log folder, when the setting ClientSocketLogging of the
 * client settings is true.
 */
public class ClientSocketLogger {

	private static final ClientSocketLogger instance = new ClientSocketLogger();

	private MessageQueueThread log;

	private ClientSocketLogger() {
	}

	public static ClientSocketLogger getInstance() {
		return instance;
	}

	/** Starts the logging when the settings ask for it. */
	public synchronized void configure(PropertiesChecked prop, String logFolder) throws IOException {
		// Configuring twice, or with the setting off, does nothing. The guard on log also keeps
		// setSocketFactory from being called a second time, which throws once a factory is set.
		if (log != null || !Boolean.parseBoolean(prop.getProperty("ClientSocketLogging", "false", false)))
			return;
		log = new MessageQueueThread(logFolder, "ClientSocketLog");
		// The default factory is captured first, so the wrapper delegates to it and not to itself.
		final RMISocketFactory base = RMISocketFactory.getDefaultSocketFactory();
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			@Override
			public Socket createSocket(String host, int port) throws IOException {
				try {
					Socket s = base.createSocket(host, port);
					// The local port is logged so that separate connections to the same host and
					// port can be told apart.
					log.add("connect " + host + ":" + port + " from local port " + s.getLocalPort());
					return s;
				}
				catch (IOException e) {
					log.add("connect " + host + ":" + port + " failed: " + e);
					throw e;
				}
			}

			@Override
			public ServerSocket createServerSocket(int port) throws IOException {
				ServerSocket ss = base.createServerSocket(port);
				// getLocalPort shows the real port when port 0 lets the system choose one.
				log.add("listen on port " + ss.getLocalPort());
				return ss;
			}
		});
	}
}
