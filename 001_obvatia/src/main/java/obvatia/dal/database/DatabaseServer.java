/*
 * Starts an H2 TCP database server from a settings file, filling the database on first start
 * before any client can reach it. main reads the settings and keeps the process alive. start loads
 * the database through a temporary server on a port of its own, keeps the database open with
 * DB_CLOSE_DELAY -1, and only then opens the configured port. load sorts the names from
 * listScripts into schema and seed lists. runScript expands the {ENCRYPT:...} tokens of each
 * script, sets NON_KEYWORDS and runs the statements splitStatements yields, stopping at the first
 * failure.
 */
package obvatia.dal.database;

import obvatia.util.ABSCripto;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.h2.tools.Server;

/**
 * The stand-in for the Oracle server: an H2 database in Oracle mode, served over TCP on this
 * machine only. On the first start (no PLANT table yet) it loads every script of db/ from the
 * class path: the schema files (every .sql but the seeds) in name order, then the seed files
 * (named *seed*.sql) in name order.
 * In a seed, {ENCRYPT:text} stands for the password text as the server stores it.
 * Each script runs with NON_KEYWORDS set: the code's SQL uses MONTH, DAY, YEAR, VALUE and IF (an alias) as plain names.
 *
 * Settings (the server's settings file, first argument): DBThinUrl and DBDriverClass (the driver that takes it),
 * DBPortNumber (the TCP port), DBUser, DBPassword, DBFolder (where the database files are kept).
 */
public class DatabaseServer
{
	private static final Logger log = Logger.getLogger(DatabaseServer.class);
	/**
	 * Group 1 is everything between "{ENCRYPT:" and the next '}', so the text itself can't contain
	 * '}'; "{ENCRYPT:abc}" yields "abc".
	 */
	private static final Pattern ENCRYPT = Pattern.compile("\\{ENCRYPT:([^}]*)\\}");
	/**
	 * Put after "SET NON_KEYWORDS " at the start of every script run, so each script gets it even
	 * when load is called on its own.
	 */
	private static final String NON_KEYWORDS = "MONTH, DAY, YEAR, VALUE, IF";

	public static void main(String[] args) throws Exception
	{
		Properties settings = new Properties();
		// With no argument the file name is server.properties in the working directory.
		String file = (args.length > 0) ? args[0] : "server.properties";
		// When the named file doesn't exist, the class path resource server.properties is read
		// instead, even if another name was given; if that is missing too, the stream is null and
		// load throws.
		try (InputStream in = new File(file).exists() ? Files.newInputStream(Paths.get(file))
				: DatabaseServer.class.getClassLoader().getResourceAsStream("server.properties"))
		{
			settings.load(in);
		}
		Server server = start(settings);
		System.out.println("Database server running at " + server.getURL() + " (stop with Ctrl-C)");
		// Ctrl-C ends the JVM, which runs this hook to stop the server; the join below waits on
		// the current thread itself, so it never returns on its own.
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		Thread.currentThread().join();
	}

	/**
	 * Fills an empty database, which stays open as long as this program runs, then starts the TCP server on its port.
	 */
	public static Server start(Properties settings) throws Exception
	{
		// Also used to find the port inside DBThinUrl for the loading connection below.
		String port = settings.getProperty("DBPortNumber", "9092");
		// H2 takes database names below a base folder given by its absolute path only
		String folder = new File(settings.getProperty("DBFolder", "data")).getAbsolutePath();
		// mkdirs just returns false when the folder already exists, the usual case after the first
		// start.
		new File(folder).mkdirs();
		// filled through a port of its own: a server connecting meanwhile would read a half-loaded database
		Server loading = Server.createTcpServer("-tcpPort", "0", "-baseDir", folder, "-ifNotExists").start();
		// Loads the class named by DBDriverClass so the driver can register with DriverManager;
		// the setting is required, since a null name makes Class.forName throw.
		Class.forName(settings.getProperty("DBDriverClass"));
		// The connection reaches the loading server by rewriting the configured port in DBThinUrl:
		// with DBPortNumber 9092 and a loading port of 51000, ":9092:" becomes ":51000:". The port
		// must stand between two colons for this; otherwise the URL is used as written.
		try (Connection con = DriverManager.getConnection(settings.getProperty("DBThinUrl").replace(":" + port + ":", ":" + loading.getPort() + ":"),
				settings.getProperty("DBUser"), settings.getProperty("DBPassword")))
		{
			// H2 closes a database when its last connection closes: keep it open for the servers that stop and start against it
			try (Statement stmt = con.createStatement())
			{
				stmt.execute("SET DB_CLOSE_DELAY -1");
			}
			// The PLANT table alone marks a loaded database: when it exists no script runs, so
			// scripts added to db/ later are not applied to that database.
			if (!hasTable(con, "PLANT"))
				load(con);
			else
				log.info("Database already loaded");
		}
		// Stopped only after the connection has closed; with DB_CLOSE_DELAY -1 the loaded database
		// stays open in this JVM for the server started next.
		loading.stop();
		// Same base folder as the loading server, so clients on the configured port see the
		// database just filled; the caller owns the returned server and must stop it.
		return Server.createTcpServer("-tcpPort", port, "-baseDir", folder, "-ifNotExists").start();
	}

	/**
	 * True when getTables finds at least one TABLE of that name in any catalog or schema; the name
	 * is matched as a pattern against names as stored, which is why PLANT is given in capitals.
	 */
	private static boolean hasTable(Connection con, String table) throws SQLException
	{
		DatabaseMetaData md = con.getMetaData();
		try (ResultSet rs = md.getTables(null, null, table, new String[] { "TABLE" }))
		{
			return rs.next();
		}
	}

	/**
	 * Runs the schema scripts of db/, then the seed scripts.
	 */
	public static void load(Connection con) throws Exception
	{
		List<String> files = listScripts();
		List<String> schema = new ArrayList<String>();
		List<String> seed = new ArrayList<String>();
		for (String f : files)
		{
			// The test is case-sensitive and matches anywhere in the name: "01_seed_users.sql" is
			// a seed, while "Seed.sql" is a schema file.
			if (f.contains("seed"))
				seed.add(f);
			else
				schema.add(f);
		}
		// Plain string order, not numeric: "10_b.sql" runs before "2_a.sql", so numbered names
		// need equal widths.
		Collections.sort(schema);
		Collections.sort(seed);
		for (String f : schema)
			runScript(con, f);
		// Seeds run after every schema file, so each seed can rely on all tables existing.
		for (String f : seed)
			runScript(con, f);
	}

	/**
	 * The names of the .sql files in db/ of the class path (a folder, or inside the jar).
	 */
	private static List<String> listScripts() throws Exception
	{
		List<String> result = new ArrayList<String>();
		// Every class path entry holding a db folder contributes, so a jar and a folder both add
		// their scripts.
		Enumeration<URL> dirs = DatabaseServer.class.getClassLoader().getResources("db");
		while (dirs.hasMoreElements())
		{
			URL url = dirs.nextElement();
			if (url.getProtocol().equals("jar"))
			{
				// The whole jar is enumerated; only entries passing the test below are kept.
				JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements())
				{
					String name = entries.nextElement().getName();
					// Only direct children of db/ count: "db/a.sql" gives "a.sql", while
					// "db/sub/b.sql" is skipped because a '/' follows index 3.
					if (name.startsWith("db/") && name.endsWith(".sql") && name.indexOf('/', 3) < 0)
						result.add(name.substring(3));
				}
			}
			else
			{
				// Not recursive, like the jar case; listFiles returns null when the URL is no
				// readable directory, which adds nothing.
				File[] list = new File(url.toURI()).listFiles((dir, name) -> name.endsWith(".sql"));
				if (list != null)
					for (File f : list)
						result.add(f.getName());
			}
		}
		return result;
	}

	private static void runScript(Connection con, String name) throws Exception
	{
		String text;
		// Read back through the class loader by name, so a name present in several class path
		// entries reads the first one found.
		try (InputStream in = DatabaseServer.class.getClassLoader().getResourceAsStream("db/" + name))
		{
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Each token is replaced by ABSCripto.encryptPassword of its text; quoteReplacement keeps
		// '$' and '\' in the result literal instead of treating them as group references.
		Matcher m = ENCRYPT.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(ABSCripto.encryptPassword(m.group(1))));
		m.appendTail(sb);
		int n = 0;
		try (Statement stmt = con.createStatement())
		{
			stmt.execute("SET NON_KEYWORDS " + NON_KEYWORDS);
			for (String sql : splitStatements(sb.toString()))
			{
				try
				{
					// n counts the statements that ran; the first failing one stops the script and
					// the whole load, with the script name and its SQL added to the message.
					stmt.execute(sql);
					n++;
				}
				catch (SQLException e)
				{
					throw new SQLException("db/" + name + ": " + e.getMessage() + "\n" + sql, e);
				}
			}
		}
		log.info("db/" + name + ": " + n + " statements");
		System.out.println("db/" + name + ": " + n + " statements");
	}

	/**
	 * The statements of a script: separated by ';' at the end of a line; lines starting with
	 * "--" are comments.
	 */
	private static List<String> splitStatements(String script)
	{
		List<String> result = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		// Lines are split on \n or \r\n; a line that is empty or starts with "--" after trimming
		// is dropped, while "--" later in a line stays in the statement.
		for (String line : script.split("\r?\n"))
		{
			String t = line.trim();
			if (t.startsWith("--") || t.isEmpty())
				continue;
			cur.append(line).append('\n');
			// Only a ';' ending the trimmed line closes a statement, and that ';' is cut off:
			// "create table A(\n x int);" gives "create table A(\n x int)". A ';' in mid-line does
			// not split.
			if (t.endsWith(";"))
			{
				String s = cur.toString().trim();
				result.add(s.substring(0, s.length() - 1));
				cur.setLength(0);
			}
		}
		// Text after the last ';' still becomes a final statement; an empty script gives an empty
		// list.
		if (cur.toString().trim().length() > 0)
			result.add(cur.toString().trim());
		return result;
	}
}
