package obvatia.dal.database;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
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
				stmt.execute("CREATE GLOBAL TEMPORARY TABLE OPENED(X INT)");
				stmt.execute("INSERT INTO OPENED VALUES (1)");
			}
			// the next server finds the same open database
			try (Connection con = DriverManager.getConnection(settings.getProperty("DBThinUrl"), "obvatia", "obvatia");
					ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM OPENED")) {
				assertTrue(rs.next() && rs.getInt(1) == 1);
			}
		} finally {
			server.stop();
		}
	}
}
