/*
 * Carries out DBTool's administration calls with SQL on H2's INFORMATION_SCHEMA and with H2
 * commands. Nearly every call goes through dba(), which opens and keeps one administrator
 * connection; commands then go through execute, and single-column queries through strings.
 * schemaOf maps a user to the schema its objects live in. connectToDatabase should come before the
 * privileged calls, because until then dba() logs on as the application's owner. Exports and
 * imports return at once and run on threads of their own over the shared administrator connection,
 * reporting failures only to the log.
 */
package obvatia.dal.session;

import obvatia.exceptions.DBToolException;
import obvatia.exceptions.DbLoginException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.naming.NamingException;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

/**
 * The database tool of server type 0 on the database stand-in (H2 in Oracle mode): one database
 * (the DBSID of the settings), reached through the server's own URL with the administrator's
 * login. Users and grants are H2's own; a user's schema is the schema of its name, the
 * application's owner (DBUser) owns PUBLIC. Exports are SCRIPT TO and imports RUNSCRIPT FROM, in
 * the backup location (a folder on the database server) that the tool keeps; backup permission
 * is H2's administrator right, which SCRIPT and RUNSCRIPT need.
 * Where H2 has no counterpart (tablespaces, system change numbers, index rebuilds), the tool
 * answers with a DBToolException.
 */
public class H2DBTool extends DBTool
{
	private static final Logger log = Logger.getLogger(H2DBTool.class);

	/** H2's error codes, as the tool's callers know them from the Oracle server. */
	private static final int H2_WRONG_USER_OR_PASSWORD = 28000;
	/**
	 * H2 reports an existing user with this code, and both user-creating methods rethrow it as
	 * ORA_USER_CONFLICTS.
	 */
	private static final int H2_USER_ALREADY_EXISTS = 90033;
	private static final int ORA_USER_CONFLICTS = 1920;
	/**
	 * dropUserFromDatabase rethrows a failed DROP SCHEMA with this code as ORA_CASCADE_NEEDED.
	 */
	private static final int H2_CANNOT_DROP = 90107;
	private static final int ORA_CASCADE_NEEDED = 1922;

	/**
	 * Set by setDatabaseParameters; getHostName prefers this host name whenever it is not empty.
	 */
	private String dbHostName;
	private String dbTimezone;
	private int dbPort;
	private String databaseHomeDir;
	/** The URL of the database (the server's DBThinUrl). */
	private String dbUrl;
	/** The administrator's connection, after connectToDatabase. */
	private Connection dbaConnection;
	/** The backup location per database: a folder on the database server. */
	private String backupLocation;

	/**
	 * The URL stays fixed for the tool's life; setDatabaseParameters supplies the database name
	 * and the owner's login that dba() uses.
	 */
	public H2DBTool(JFrame parentFrame, String dbUrl) throws RemoteException, NamingException, ServerArchipelException
	{
		super(parentFrame);
		this.dbUrl = dbUrl;
	}

	public void setDatabaseParameters(String setDBSID, String setDBUser, String setDBPassword, String setDBServerName, String setDBHostName,
			String setDBTimezone, int setDBPort, String setOracleHome) throws ServerArchipelException
	{
		dbSID = setDBSID;
		dbUser = setDBUser;
		dbPassword = setDBPassword;
		dbServerName = setDBServerName;
		dbHostName = setDBHostName;
		dbTimezone = setDBTimezone;
		dbPort = setDBPort;
		// The value passed as setOracleHome is what getDatabaseHomeDir returns.
		databaseHomeDir = setOracleHome;
	}

	/**
	 * H2 keeps no stored code that could become invalid: nothing to compile.
	 */
	public int compileInvalidObjectsWrapper() throws ServerArchipelException
	{
		return 0;
	}

	public String[] initDatabases() throws ServerArchipelException
	{
		// H2 serves one database, the configured DBSID.
		return new String[] { dbSID };
	}

	public String getHostName()
	{
		// Falls back from the configured host to the local host's name, and to the server name
		// when that lookup fails.
		if (dbHostName != null && dbHostName.length() > 0)
			return dbHostName;
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return dbServerName;
		}
	}

	/**
	 * Logs the administrator on; with sysdba the user must hold H2's administrator right.
	 */
	public boolean connectToDatabase(String sourceSID, String sourceUser, String sourcePassword, boolean sysdba) throws ServerArchipelException
	{
		Connection conn = null;
		try
		{
			conn = DriverManager.getConnection(dbUrl, sourceUser, sourcePassword);
			// The new connection is closed before the refusal, so a rejected login leaves nothing
			// open.
			if (sysdba && !isAdmin(conn, sourceUser))
			{
				conn.close();
				throw new DbLoginException("Insufficient Privileges!", ExceptionHandlerServer.INSUFFICIENT_PRIVILEGES);
			}
		}
		catch (SQLException e)
		{
			// A wrong user or password keeps its own login error; any other SQL error goes to the
			// common handler.
			if (e.getErrorCode() == H2_WRONG_USER_OR_PASSWORD)
				throw new DbLoginException(e.getMessage(), ExceptionHandlerServer.INVALID_USERNAME_OR_PASSWORD);
			ExceptionHandlerServer.handle(e);
		}
		// The previous administrator connection is closed only once the new one is open, and is
		// then replaced by it.
		closeDbaConnection();
		dbaConnection = conn;
		return true;
	}

	private void closeDbaConnection()
	{
		try
		{
			if (dbaConnection != null)
				dbaConnection.close();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "DBA connection");
		}
		// Cleared even when close fails, so that dba() opens a fresh connection next time.
		dbaConnection = null;
	}

	/**
	 * The administrator's connection; before a login, the tool's own (the application's owner).
	 */
	private Connection dba() throws ServerArchipelException
	{
		// Opened on first use and kept until closeDbaConnection; every execute and strings call
		// shares it.
		if (dbaConnection == null)
		{
			try
			{
				dbaConnection = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
			}
			catch (SQLException e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return dbaConnection;
	}

	private static boolean isAdmin(Connection conn, String user) throws SQLException
	{
		// quote creates names in upper case, so the lookup upper-cases too; an unknown user gives
		// false.
		try (PreparedStatement stmt = conn.prepareStatement("select IS_ADMIN from INFORMATION_SCHEMA.USERS where USER_NAME = ?"))
		{
			stmt.setString(1, user.toUpperCase());
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() && rs.getBoolean(1);
			}
		}
	}

	private static String quote(String name)
	{
		// Upper-cases the name and doubles inner quotes, so my"user becomes "MY""USER".
		return "\"" + name.toUpperCase().replace("\"", "\"\"") + "\"";
	}

	private static String literal(String text)
	{
		// Doubles single quotes, so O'Neil becomes 'O''Neil'.
		return "'" + text.replace("'", "''") + "'";
	}

	private void execute(String sql) throws SQLException, ServerArchipelException
	{
		try (Statement stmt = dba().createStatement())
		{
			// The pattern is greedy and masks everything from PASSWORD to the last quote: CREATE
			// USER "X" PASSWORD 'p' is logged as CREATE USER "X" PASSWORD ***.
			log.info(sql.replaceAll("PASSWORD '.*'", "PASSWORD ***"));
			stmt.execute(sql);
		}
	}

	/**
	 * Binds each parameter as a string, in order from placeholder 1, and returns the first column
	 * of every row; no rows give an empty list.
	 */
	private ArrayList<String> strings(String sql, String... params) throws SQLException, ServerArchipelException
	{
		ArrayList<String> result = new ArrayList<String>();
		try (PreparedStatement stmt = dba().prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				stmt.setString(i + 1, params[i]);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
					result.add(rs.getString(1));
			}
		}
		return result;
	}

	/**
	 * The schema of a user: the one of its name; the application's owner owns PUBLIC.
	 */
	private String schemaOf(String user) throws SQLException, ServerArchipelException
	{
		// A user abs that has a schema ABS gets ABS; the owner without such a schema gets PUBLIC;
		// any other user gets its upper-cased name even when no such schema exists.
		String name = user.toUpperCase();
		if (!strings("select SCHEMA_NAME from INFORMATION_SCHEMA.SCHEMATA where SCHEMA_NAME = ?", name).isEmpty())
			return name;
		if (dbUser != null && dbUser.equalsIgnoreCase(user))
			return "PUBLIC";
		return name;
	}

	public Vector getDatabaseUsers(String fromDataBase, boolean isOriginal, String user) throws ServerArchipelException
	{
		try
		{
			// Returns all users sorted by name, whatever the arguments are.
			return new Vector(strings("select USER_NAME from INFORMATION_SCHEMA.USERS order by USER_NAME"));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/**
	 * An application user (abs) gets a schema of its own; a reporting user may read the
	 * application's tables. A name already taken fails as on the Oracle server (ORA-01920).
	 */
	public Vector createUserInDatabase(String userName, String password, String dataTS, boolean abs) throws ServerArchipelException, Exception
	{
		try
		{
			// The password goes in as a literal with its quotes doubled, and execute masks it in
			// the log.
			execute("CREATE USER " + quote(userName) + " PASSWORD " + literal(password));
		}
		catch (SQLException e)
		{
			if (e.getErrorCode() == H2_USER_ALREADY_EXISTS)
				throw new SQLException(e.getMessage(), e.getSQLState(), ORA_USER_CONFLICTS, e);
			throw e;
		}
		// The application user owns a new schema of its own name. A reporting user instead gets
		// SELECT on every entry of INFORMATION_SCHEMA.TABLES in the owner's schema as it stands
		// now, so tables added later need grantToAbssoluteSelectTables again.
		if (abs)
			execute("CREATE SCHEMA IF NOT EXISTS " + quote(userName) + " AUTHORIZATION " + quote(userName));
		else
			grantSelect(schemaOf(dbUser), userName);
		// Returns the full user list, which now includes the new user.
		return getDatabaseUsers(dbSID, true, userName);
	}

	private void grantSelect(String schema, String toUser) throws SQLException, ServerArchipelException
	{
		for (String table : strings("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = ?", schema))
			execute("GRANT SELECT ON " + quote(schema) + "." + quote(table) + " TO " + quote(toUser));
	}

	public String getDataTS(String tspace, String toDataBase) throws ServerArchipelException
	{
		throw new DBToolException("The database has no tablespaces.", "");
	}

	/**
	 * A sorting system's user reads and writes the tables of the application's owner.
	 */
	public Vector createSortingUserInDatabase(String sortingUser, String password, String dataTS, String dataTSDefaultValue) throws ServerArchipelException,
			Exception
	{
		try
		{
			execute("CREATE USER " + quote(sortingUser) + " PASSWORD " + literal(password));
		}
		catch (SQLException e)
		{
			if (e.getErrorCode() == H2_USER_ALREADY_EXISTS)
				throw new SQLException(e.getMessage(), e.getSQLState(), ORA_USER_CONFLICTS, e);
			throw e;
		}
		// The grants cover only the tables that exist now; grantToSortingUsers repeats them later.
		grantReadWrite(schemaOf(dbUser), sortingUser);
		return getDatabaseUsers(dbSID, true, sortingUser);
	}

	/**
	 * Drops the user, with its schema and objects when it owns one (abs).
	 */
	public Vector dropUserFromDatabase(String dbUser, final String user, boolean abs, boolean dumpDirFl) throws ServerArchipelException, Exception
	{
		// the user's schema goes with it: its objects only when abs (Oracle's CASCADE), else it must be empty
		if (!strings("select SCHEMA_NAME from INFORMATION_SCHEMA.SCHEMATA where SCHEMA_NAME = ?", user.toUpperCase()).isEmpty())
		{
			try
			{
				execute("DROP SCHEMA " + quote(user) + (abs ? " CASCADE" : " RESTRICT"));
			}
			catch (SQLException e)
			{
				if (e.getErrorCode() == H2_CANNOT_DROP)
					throw new SQLException(e.getMessage(), e.getSQLState(), ORA_CASCADE_NEEDED, e);
				throw e;
			}
		}
		execute("DROP USER " + quote(user));
		// The parameter dbUser hides the field here, but getDatabaseUsers lists all users either
		// way.
		return getDatabaseUsers(dbUser, true, user);
	}

	public void rebuildIndexes(String sid, String dbUser) throws ServerArchipelException
	{
		throw new DBToolException("The database does not rebuild indexes on demand.", "");
	}

	/**
	 * Gathers the statistics of the tables (H2's ANALYZE).
	 */
	public void analyseSchema(String sid, String user) throws ServerArchipelException
	{
		try
		{
			// ANALYZE without a table name covers the whole database, whatever sid and user are
			// given.
			execute("ANALYZE");
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * The version of the user's schema: the column names of ABSSOLUTEDBVERSION (V1_2_3, R4) as
	 * 1.2.3.4.
	 */
	public String getUserDatabaseVersion(String sid, String user) throws Exception
	{
		// where 1 = 0 returns no rows, so only the metadata's column names are used, each without
		// its first letter; with a single column the result is the three-part form, such as 1.2.3.
		try (Statement stmt = dba().createStatement(); ResultSet rs = stmt.executeQuery("select * from " + quote(schemaOf(user)) + ".ABSSOLUTEDBVERSION where 1 = 0"))
		{
			ResultSetMetaData md = rs.getMetaData();
			String v = md.getColumnName(1).substring(1).replace('_', '.');
			return (md.getColumnCount() > 1) ? v + "." + md.getColumnName(2).substring(1) : v;
		}
	}

	public String getUserCustomerCode(String sid, String user) throws Exception
	{
		try (Statement stmt = dba().createStatement(); ResultSet rs = stmt.executeQuery("select min(CODE) from " + quote(schemaOf(user)) + ".DATABASESETTINGS"))
		{
			// min picks the smallest code; on an empty table it is SQL NULL, which is returned as
			// null.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public String getDatabaseHomeDir()
	{
		return databaseHomeDir;
	}

	/**
	 * After an import the reporting and sorting users may read the imported tables again.
	 */
	public void actionsAfterImport(String sid, String user) throws Exception
	{
		// Recompiling does nothing on H2; after it, tables and views are granted again to the
		// reporting users.
		compileInvalidObjectsWrapper();
		grantToAbssoluteSelectTables();
		grantToAbssoluteSelectViews();
	}

	public ArrayList getAllTableNames(String sid, String user) throws Exception
	{
		return strings("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = ? and TABLE_TYPE = 'BASE TABLE' order by TABLE_NAME",
				schemaOf(user));
	}

	public ArrayList getAllI_TableNames(String sid, String user) throws Exception
	{
		// Java turns the pattern into I\_% for SQL, where the backslash makes the underscore
		// literal: I_ORDER matches and IX does not.
		return strings("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = ? and TABLE_TYPE = 'BASE TABLE' and TABLE_NAME like 'I\\_%' "
				+ "order by TABLE_NAME", schemaOf(user));
	}

	/**
	 * Every user sees the application's tables by their plain names: when the owner has a schema
	 * of its own, through synonyms in PUBLIC.
	 */
	protected void createPublicSynonyms() throws ServerArchipelException
	{
		try
		{
			String schema = schemaOf(dbUser);
			// When the owner's tables already live in PUBLIC they are visible by their plain
			// names, so no synonyms are made.
			if (schema.equals("PUBLIC"))
				return;
			// IF NOT EXISTS lets this run again after new tables appear without failing on the
			// existing synonyms.
			for (String table : strings("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = ? and TABLE_TYPE = 'BASE TABLE'", schema))
				execute("CREATE SYNONYM IF NOT EXISTS PUBLIC." + quote(table) + " FOR " + quote(schema) + "." + quote(table));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * The users without a schema of their own (reporting users) may read the application's views.
	 */
	protected void grantToAbssoluteSelectViews() throws ServerArchipelException
	{
		grantToReaders("VIEW");
	}

	/**
	 * The users without a schema of their own (reporting users) may read the application's tables.
	 */
	protected void grantToAbssoluteSelectTables() throws ServerArchipelException
	{
		grantToReaders("BASE TABLE");
	}

	private void grantToReaders(String tableType) throws ServerArchipelException
	{
		try
		{
			String schema = schemaOf(dbUser);
			// Readers are the non-admin users that have no schema of their own name. Each table or
			// view of the given type gets one GRANT per reader, so 3 views and 2 readers give 6
			// GRANT statements.
			ArrayList<String> readers = strings("select USER_NAME from INFORMATION_SCHEMA.USERS U where IS_ADMIN = FALSE and not exists "
					+ "(select 1 from INFORMATION_SCHEMA.SCHEMATA S where S.SCHEMA_NAME = U.USER_NAME)");
			for (String table : strings("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = ? and TABLE_TYPE = ?", schema, tableType))
				for (String reader : readers)
					execute("GRANT SELECT ON " + quote(schema) + "." + quote(table) + " TO " + quote(reader));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * The sorting systems' users that exist may read and write the tables of the owner.
	 */
	public void grantToSortingUsers(final String toUser) throws ServerArchipelException, Exception
	{
		// Only those of the four fixed sorting user names that exist get grants, and the grants
		// are on the schema of toUser rather than of the owner.
		for (String sortingUser : strings("select USER_NAME from INFORMATION_SCHEMA.USERS where USER_NAME in ('SORTINGSYSTEM', 'DVT', 'KANNEGIESSER', 'AMT')"))
			grantReadWrite(schemaOf(toUser), sortingUser);
	}

	private void grantReadWrite(String schema, String toUser) throws SQLException, ServerArchipelException
	{
		for (String table : strings("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = ? and TABLE_TYPE = 'BASE TABLE'", schema))
			execute("GRANT SELECT, INSERT, UPDATE, DELETE ON " + quote(schema) + "." + quote(table) + " TO " + quote(toUser));
	}

	public String retrieveBackupLocation(String dbSID, String user) throws ServerArchipelException
	{
		return backupLocation;
	}

	public void updateBackupLocation(String dbServerSid, String dbServerUser, String location) throws ServerArchipelException
	{
		// The folder is made when missing. Its absolute path is kept in this object for every
		// database, and it is null until the first call.
		File dir = new File(location);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new DBToolException("The folder " + location + " cannot be made.", "");
		backupLocation = dir.getAbsolutePath();
	}

	/**
	 * Whether the backup location is a folder the database server can read (import) or write.
	 */
	public boolean retreiveBeckupDirectoryAccessForNormalConnection(String dbServerSid, String dbServerUser, boolean normalConnection)
			throws ServerArchipelException
	{
		if (backupLocation == null)
			return false;
		File dir = new File(backupLocation);
		// For a normal connection the folder must be readable, otherwise writable.
		return dir.isDirectory() && (normalConnection ? dir.canRead() : dir.canWrite());
	}

	public String[] retreiveBackupFileNamesFromBackupLocation(String dbServerSid, String dbServerUser, String location) throws ServerArchipelException
	{
		// Only plain files are listed, sorted by name; list returns null when the folder cannot be
		// read.
		String[] names = new File(location).list((dir, name) -> new File(dir, name).isFile());
		if (names == null)
			throw new DBToolException("The folder " + location + " cannot be read.", "");
		Arrays.sort(names);
		return names;
	}

	/**
	 * 1 export, 2 import: the user holds the administrator right that SCRIPT and RUNSCRIPT need;
	 * 3: and the backup location is a folder.
	 */
	public boolean retrieveBackupPermission(String dbServerSid, String dbServerUser, String directory, int operatonWriteBackup) throws ServerArchipelException
	{
		try
		{
			// Operations other than 3 need only the administrator right, and an unknown user
			// counts as not admin.
			boolean admin = isAdmin(dba(), dbServerUser);
			if (operatonWriteBackup == 3)
				return admin && backupLocation != null && new File(backupLocation).isDirectory();
			return admin;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
	}

	public void grantOrRevokeBackupPermission(boolean grant, String dbServerSid, String dbServerUser, String directory) throws ServerArchipelException
	{
		try
		{
			// H2's ADMIN flag is the whole backup permission, so the directory plays no part.
			execute("ALTER USER " + quote(dbServerUser) + " ADMIN " + (grant ? "TRUE" : "FALSE"));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	public String retrieveDatabaseSCN(String dbServerSid) throws ServerArchipelException
	{
		throw new DBToolException("The database has no system change number: a consistent export is not possible.", "");
	}

	public String retrieveDBVersion(String dbServerSid) throws ServerArchipelException
	{
		try
		{
			// H2VERSION() returns one row; an empty list still gives null.
			ArrayList<String> v = strings("select H2VERSION()");
			return v.isEmpty() ? null : v.get(0);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/**
	 * Writes the user's schema as a script into the backup location (SCRIPT TO), on a thread of
	 * its own.
	 */
	public void startDataPumpExport(String dbServerSid, String dbServerUser, String remoteDirectoryText, String sourceDatabaseHostName, String dumpFileNameText,
			boolean compress, boolean parallel, String tablespaceName, String timestamp) throws ServerArchipelException
	{
		final String file;
		final String schema;
		try
		{
			// The target path and the schema are fixed on the calling thread, so only the SCRIPT
			// command itself runs in the background.
			file = new File(remoteDirectoryText, dumpFileNameText).getAbsolutePath();
			schema = schemaOf(dbServerUser);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		// The thread keeps the administrator connection taken now. Its errors reach only the log,
		// and the caller has already returned.
		final Connection conn = dba();
		new Thread("Export " + dbServerUser)
		{
			public void run()
			{
				try (Statement stmt = conn.createStatement())
				{
					stmt.execute("SCRIPT TO " + literal(file) + (compress ? " COMPRESSION ZIP" : "") + " SCHEMA " + quote(schema));
					log.info("Export of " + schema + " written to " + file);
				}
				catch (SQLException e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e, "Export of " + schema);
				}
			}
		}.start();
	}

	/**
	 * Runs an export script of the backup location (RUNSCRIPT FROM), on a thread of its own.
	 */
	public void startDataPumpImport(String dbServerSid, String dbServerUser, String directoryLocation, String dumpFileName, String serverSourceDatabaseName,
			String tablespaceName, boolean forcedOverwriteDatabase, String rootPassword) throws ServerArchipelException
	{
		File f = new File(dumpFileName);
		// A relative dump name is resolved in directoryLocation and an absolute one is used as it
		// is, so exp.sql in /backup becomes /backup/exp.sql.
		final String file = (f.isAbsolute() ? f : new File(directoryLocation, dumpFileName)).getAbsolutePath();
		final String user = dbServerUser;
		final Connection conn = dba();
		new Thread("Import " + dbServerUser)
		{
			public void run()
			{
				try (Statement stmt = conn.createStatement())
				{
					stmt.execute("RUNSCRIPT FROM " + literal(file));
					// Runs only after RUNSCRIPT has succeeded, so the grants cover the imported
					// tables and views.
					actionsAfterImport(dbSID, user);
					log.info("Import of " + file + " done");
				}
				catch (Exception e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e, "Import of " + file);
				}
			}
		}.start();
	}
}
