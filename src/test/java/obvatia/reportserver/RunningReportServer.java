/*
 * Starts one report server for the whole run. It copies the shipped folder from the classpath into
 * a temp folder and points its configuration at two free ports, its own reports folder and the
 * running database's port. It then calls Main.main without a GUI. The ports sit in static fields
 * that also serve as the started flag, so the accessors return 0 until start has finished.
 */
package obvatia.reportserver;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import obvatia.bl.RunningServer;

/**
 * The report server as its start (Main) runs it without a window, in an install folder of its own made from the
 * shipped one, on the database stand-in of the running application server. A program runs one report server:
 * started once for all tests.
 */
final class RunningReportServer {

	private static int rmiPort;

	private static int httpPort;

	private RunningReportServer() {
	}

	/**
	 * Synchronized and guarded by rmiPort, so repeated or parallel calls start the server only
	 * once. The ports are stored only after Main.main returns, so a failed start is tried again on
	 * the next call.
	 */
	static synchronized void start() throws Exception {
		if (rmiPort != 0)
			return;
		RunningServer.client();
		Path install = Files.createTempDirectory("reportserver");
		// The shipped folder must be a plain directory on the classpath; Paths.get on a URI inside
		// a jar fails.
		Path shipped = Paths.get(RunningReportServer.class.getClassLoader().getResource("reportserver").toURI());
		try (Stream<Path> files = Files.walk(shipped)) {
			// walk lists a directory before its contents, so each folder is created, empty, before
			// its files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, install.resolve(shipped.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		int rmi = freePort();
		int http = freePort();
		// String.replace changes nothing when the exact text is absent, which leaves the shipped
		// value in place.
		edit(install.resolve("config/ReportServer.properties"), "NSReportServerRMIPort=1100", "NSReportServerRMIPort=" + rmi);
		edit(install.resolve("config/ReportServer.properties"), "NSReportServerHTTPPort=9000", "NSReportServerHTTPPort=" + http);
		// Backslashes become forward slashes, since a properties file treats a backslash as an
		// escape.
		edit(install.resolve("config/ReportServer.properties"), "ReportsPath=reports", "ReportsPath=" + install.resolve("reports").toString().replace('\\', '/'));
		edit(install.resolve("config/crystalclear.properties"), "localhost:9092", "localhost:" + RunningServer.databasePort());
		Main.main(new String[] { "-NoGui", "-Install", install.toString(), "-ABSVERSION:1.0.0.0" });
		rmiPort = rmi;
		httpPort = http;
	}

	/** The port of its RMI registry (the client's exports). */
	static int rmiPort() {
		return rmiPort;
	}

	/** The port of its request listener (pages of previews and prints). */
	static int httpPort() {
		return httpPort;
	}

	private static void edit(Path file, String from, String to) throws Exception {
		// ISO-8859-1 reads and writes every byte unchanged, so non-ASCII bytes survive the edit.
		String s = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
		Files.write(file, s.replace(from, to).getBytes(StandardCharsets.ISO_8859_1));
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed again on return, before
		// the server binds the port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
