/*
 * Brings up, once per JVM, a database server and the application server through Main.start, each
 * on a free local port and with folders under a new temporary directory, and then connects the
 * client proxy to it over RMI. client() does this lazily under the class lock. admin() adds a
 * login, and database() opens JDBC connections from the same settings. settings is filled only
 * inside client(), so database(), rmiPort() and databasePort() need client() to have run first, or
 * they fail with a NullPointerException.
 */
package obvatia.bl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Properties;

import obvatia.bl.session.AppServer;
import obvatia.dal.database.DatabaseServer;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSCripto;
import obvatia.util.ServerConfiguration;

/**
 * The application server as its start (Main) runs it, on a fresh database stand-in (DatabaseServer, in a temporary
 * folder, with the shipped schema and seed), and the client's proxy connected to it over RMI on this machine.
 * Started once for all tests.
 */
public final class RunningServer {

	/**
	 * A non-null value marks startup as done; it is set only after Main.start returns.
	 */
	private static AppServer server;

	private static Properties settings;

	private RunningServer() {
	}

	/** Starts the server once and returns the client's proxy, not logged in. */
	public static synchronized ProxyAppServer client() throws Exception {
		if (server == null) {
			// A new temporary directory per run means the data and log folders always start empty.
			File dir = Files.createTempDirectory("server").toFile();
			settings = new Properties();
			// The bundled server.properties supplies the defaults, including DBUser and
			// DBPassword. The ports, URL and folders set below override it.
			try (InputStream in = RunningServer.class.getClassLoader().getResourceAsStream("server.properties")) {
				settings.load(in);
			}
			// Two separate calls give the RMI registry and the database their own ports.
			int port = freePort();
			int dbPort = freePort();
			settings.setProperty("DBPortNumber", String.valueOf(dbPort));
			settings.setProperty("DBThinUrl", "jdbc:oracle:thin:@localhost:" + dbPort + ":obvatia");
			settings.setProperty("DBFolder", new File(dir, "data").getPath());
			// The database is started before Main.start, so it is already listening when the
			// server connects to it at startup.
			DatabaseServer.start(settings);
			settings.setProperty("RMIPort", String.valueOf(port));
			settings.setProperty("ShowWindow", "false");
			settings.setProperty("LogFolder", new File(dir, "log").getPath());
			// Main.start takes a file path, so the adjusted settings are written out to a file in
			// the temporary directory first.
			File file = new File(dir, "server.properties");
			try (OutputStream out = new FileOutputStream(file)) {
				settings.store(out, null);
			}
			server = Main.start(file.getPath());
			ArrayList<ServerConfiguration> servers = new ArrayList<ServerConfiguration>();
			servers.add(new ServerConfiguration("localhost", port));
			// The proxy is given this machine and the RMI port the server was just bound to.
			ProxyAppServer.startClientApplication(servers);
		}
		return ProxyAppServer.getInstance();
	}

	/** The client's proxy with the administrator logged in at the seeded workstation. */
	public static ProxyAppServer admin() throws Exception {
		ProxyAppServer proxy = client();
		// A login happens only while the proxy has no session UUID, so every caller after the
		// first shares one administrator session.
		if (proxy.getLocalSessionUUID() == null)
			proxy.login("ABSADM", ABSCripto.encryptPassword("absadm"), false, "WS01", 0, false, false, false, false);
		return proxy;
	}

	public static Connection database() throws Exception {
		// Each call opens a new connection; callers close it with try-with-resources.
		return DriverManager.getConnection(settings.getProperty("DBThinUrl"), settings.getProperty("DBUser"), settings.getProperty("DBPassword"));
	}

	/** The port of the RMI registry the server's RemoteBridge is bound in. */
	public static int rmiPort() {
		return Integer.parseInt(settings.getProperty("RMIPort"));
	}

	public static int databasePort() {
		return Integer.parseInt(settings.getProperty("DBPortNumber"));
	}

	private static int freePort() throws Exception {
		// Port 0 makes the operating system pick any free port. The socket is closed on return,
		// and only the number is kept.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
