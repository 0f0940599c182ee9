/*
 * Starts DatabaseServer, an H2 TCP server that clients reach through an Oracle thin URL, on a
 * fresh temporary folder and a free port, and checks it over plain JDBC. Each test loads
 * server.properties from the class path and overrides the port, URL and folder, so no two runs
 * share a database. One test starts the server in-process and reconnects, one runs its main class
 * in child JVMs and kills the first, and one connects while the start is still loading its
 * scripts.
 */
package obvatia.dal.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;

/** The database stand-in as application servers use it: they stop (their last connection closes) and start again. */
class DatabaseServerTest {

	@Test
	void theDatabaseStaysOpenWhenTheLastServerStops() throws Exception {
		// Creates the database directly through embedded H2 at the path later given as DBFolder,
		// so the server opens an existing database.
		File dir = Files.createTempDirectory("db").toFile();
		// an existing database (it has a PLANT table): the stand-in loads no scripts
		try (Connection con = DriverManager.getConnection("jdbc:h2:" + dir.getAbsolutePath() + "/data/obvatia", "obvatia", "obvatia")) {
			con.createStatement().execute("CREATE TABLE PLANT(PLANTID INT)");
		}
		Properties settings = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("server.properties")) {
			settings.load(in);
		}
		int port;
		// Binding port 0 makes the system pick a free port; the socket is closed at once so that
		// the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		settings.setProperty("DBPortNumber", String.valueOf(port));
		settings.setProperty("DBThinUrl", "jdbc:oracle:thin:@localhost:" + port + ":obvatia");
		settings.setProperty("DBFolder", new File(dir, "data").getPath());
		Server server = DatabaseServer.start(settings);
		try {
			// a first server's connection leaves what lives only while the database is open, then closes
			try (Connection con = DriverManager.getConnection(settings.getProperty("DBThinUrl"), "obvatia", "obvatia"); Statement stmt = con.createStatement()) {
				// A global temporary table's rows last only while the database stays open. If
				// closing this last connection had closed the database, the count read below would
				// not be 1.
				stmt.execute("CREATE GLOBAL TEMPORARY TABLE OPENED(X INT)");
				stmt.execute("INSERT INTO OPENED VALUES (1)");
			}
			// the next server finds the same open database
			try (Connection con = DriverManager.getConnection(settings.getProperty("DBThinUrl"), "obvatia", "obvatia");
					ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM OPENED")) {
				assertTrue(rs.next() && rs.getInt(1) == 1);
			}
		} finally {
			// Stops the server even when an assertion above fails.
			server.stop();
		}
	}

	/**
	 * The stand-in started on a new folder, stopped as its program is (kill) and started again there, finds the rows
	 * written before the stop: the database file that H2 reopens holds nothing it can't re-create.
	 */
	@Test
	void theDatabaseOpensAgainAfterItsProgramStopped() throws Exception {
		File dir = Files.createTempDirectory("db").toFile();
		Properties settings = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("server.properties")) {
			settings.load(in);
		}
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		settings.setProperty("DBPortNumber", String.valueOf(port));
		settings.setProperty("DBThinUrl", "jdbc:oracle:thin:@localhost:" + port + ":obvatia");
		settings.setProperty("DBFolder", new File(dir, "data").getPath());
		// The child JVM gets its settings as a file-path argument, so the overridden properties
		// are written to a file in the temporary folder.
		File file = new File(dir, "server.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		// Loads the driver class named in the settings, so that DriverManager in this JVM can
		// resolve the thin URL.
		Class.forName(settings.getProperty("DBDriverClass"));
		Process first = startProgram(file);
		// a standard delivery made without its transport article (it gets the default one)
		try (Connection con = DriverManager.getConnection(settings.getProperty("DBThinUrl"), "obvatia", "obvatia"); Statement stmt = con.createStatement()) {
			stmt.execute("INSERT INTO STANDARDDELIVERY (STANDARDDELIVERY_ID, SEQUENCENUMBER) VALUES (44001, 1)");
		}
		// destroy followed by waitFor ends the first program and waits until it is gone, so the
		// second start reopens the files it left instead of racing it for the port.
		first.destroy();
		first.waitFor();
		Process second = startProgram(file);
		try (Connection con = DriverManager.getConnection(settings.getProperty("DBThinUrl"), "obvatia", "obvatia");
				ResultSet rs = con.createStatement().executeQuery("SELECT TRANSPORTARTICLE_ID FROM STANDARDDELIVERY WHERE STANDARDDELIVERY_ID = 44001")) {
			assertTrue(rs.next());
			// The row was inserted without TRANSPORTARTICLE_ID. Reading 1 back shows both that the
			// row survived the kill and that the column's default was applied.
			assertEquals(1, rs.getInt(1));
		} finally {
			second.destroy();
			second.waitFor();
		}
	}

	/**
	 * A server started right after the stand-in on a new folder, while its scripts still run, finds the seeded
	 * languages on its first connection (before, the port took it at once: 'No languages defined!').
	 */
	@Test
	void aServerConnectingWhileTheDatabaseIsFilledFindsItFilled() throws Exception {
		File dir = Files.createTempDirectory("db").toFile();
		Properties settings = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("server.properties")) {
			settings.load(in);
		}
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		settings.setProperty("DBPortNumber", String.valueOf(port));
		settings.setProperty("DBThinUrl", "jdbc:oracle:thin:@localhost:" + port + ":obvatia");
		settings.setProperty("DBFolder", new File(dir, "data").getPath());
		Class.forName(settings.getProperty("DBDriverClass"));
		Server[] server = new Server[1];
		// Runs the start on its own thread, so the loop below can connect while the start is still
		// running; the one-element array lets the lambda hand the Server back.
		Thread start = new Thread(() -> {
			try {
				server[0] = DatabaseServer.start(settings);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		start.start();
		try {
			while (true) {
				try (Connection con = DriverManager.getConnection(settings.getProperty("DBThinUrl"), "obvatia", "obvatia");
						ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM LANGUAGES")) {
					// A connection that gets through must already see seeded languages. A missing
					// table would raise a different error code and fail the check in the catch
					// below.
					assertTrue(rs.next() && rs.getInt(1) > 0, "no languages");
					break;
				} catch (java.sql.SQLException e) {
					// refused while the stand-in fills the database (a table not found: a half-loaded database)
					assertEquals(org.h2.api.ErrorCode.CONNECTION_BROKEN_1, e.getErrorCode(), e.getMessage());
					// If the start thread has ended without setting a server, the start threw, and
					// without this check the loop would retry forever.
					assertTrue(start.isAlive() || server[0] != null, "the stand-in did not start");
					Thread.sleep(200);
				}
			}
		} finally {
			// Waits for the start to finish before stopping, so a server whose start completed
			// after the loop is still stopped.
			start.join();
			if (server[0] != null)
				server[0].stop();
		}
	}

	/** Runs the stand-in's program on the settings file until it tells that it runs. */
	private static Process startProgram(File settings) throws Exception {
		// Runs DatabaseServer's main in a new JVM with the same java executable and class path,
		// passing the settings file. Its error stream is merged into standard output, so exception
		// lines appear among the lines read.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				DatabaseServer.class.getName(), settings.getPath()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = out.readLine();
		// Reads until the running banner, a line containing Exception, or the end of output. On
		// anything but the banner, the process is destroyed and the assertion fails, showing the
		// last line read.
		while (line != null && !line.startsWith("Database server running") && !line.contains("Exception"))
			line = out.readLine();
		if (line == null || !line.startsWith("Database server running"))
			p.destroy();
		assertTrue(line != null && line.startsWith("Database server running"), "the stand-in did not start: " + line);
		return p;
	}
}
