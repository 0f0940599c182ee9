/*
 * Keeps the server's shared state in one instance that is made when first asked for: the settings
 * and the switches parsed from them, the licence data and the counts it grants, the sessions shown
 * in the window, its messages, and a database tool built on first use. Main creates the instance,
 * hands it the settings, calls checkLicense and then sets state 0. The application server reports
 * logins and logouts to it, and the administrator's tools call the IServerMgr side. All licence
 * answers start from licInfo, which is null after checkLicense, so every lookup finds no plant.
 * Database work is forwarded to AppServer or to the database tool.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.DialogNotFoundException;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.bl.plant.Plant;
import obvatia.dal.session.DBTool;
import obvatia.dal.session.H2DBTool;
import obvatia.dal.transactiondebug.TransactionDebugLogger;
import obvatia.exceptions.DBToolException;
import obvatia.forms.FrameServer;
import obvatia.license.LicInfo;
import obvatia.util.ABSFolders;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The server program's own state: its settings, the database it works on, the licence and what
 * it grants (connections, modules per plant, their screens), and the sessions it shows. The
 * application server reports its sessions here (IABSServer); the administrator's tools ask here
 * (IServerMgr).
 *
 * Without a licence nothing is granted: no module, no connection beyond the administrator's, and
 * the licence counts as expired.
 */
public class ServerMgr implements IServerMgr, IABSServer
{
	private static final Logger log = Logger.getLogger(ServerMgr.class);

	/**
	 * Created by the first call to getInstance; that method is synchronized, so two threads asking
	 * at once get the same object.
	 */
	private static ServerMgr instance = null;

	/** Test switch: transactions do not commit. */
	public static boolean noCommit = false;
	/** The server writes its log lines into the database too. */
	public static boolean databaseLogging = false;

	/**
	 * Set by setSettings, where NoRevision defaults to true, unlike the false field value and
	 * unlike the other switches.
	 */
	private static boolean noRevision = false;
	private static boolean licenseCummulative = false;
	private static boolean howLogging = false;

	/**
	 * Empty until setSettings is called, so every getter returns its default value until then.
	 */
	private Properties settings = new Properties();
	private int serverType = 0;
	/**
	 * Starts at 1, meaning not running; Main sets 0 after its start steps.
	 */
	private int serverState = 1;
	private LicInfo licInfo = null;
	/**
	 * Time 0 is earlier than any current time, so any check against now finds this date already
	 * passed.
	 */
	private Date expireDate = new Date(0);
	/**
	 * Licensed connection counts, reset to 0 by checkLicense; storeLicenses writes them out.
	 */
	private long maxConnectionsFull = 0;
	private long maxActiveConnections = 0;
	/** The database tool of the DBA tool, made when first asked for. */
	private DBTool dbTool = null;

	/** Sessions shown by the server's window: id -> "user @ station". */
	private final Map<Long, String> users = Collections.synchronizedMap(new LinkedHashMap<Long, String>());
	/**
	 * Callers that iterate the list from getMessages must synchronize on it, as
	 * Collections.synchronizedList requires.
	 */
	private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	private ServerMgr()
	{
	}

	public static synchronized ServerMgr getInstance()
	{
		if (instance == null)
			instance = new ServerMgr();
		return instance;
	}

	/**
	 * Takes the server's settings (read by the start class).
	 */
	public void setSettings(Properties settings)
	{
		// The object is kept, not copied, so setDefaultDirectoryImportExport writes into the same
		// properties object that Main holds.
		this.settings = settings;
		// A ServerType that is not a whole number throws NumberFormatException out of setSettings.
		serverType = Integer.parseInt(settings.getProperty("ServerType", "0"));
		// These switches are static and shared by the whole process, so calling setSettings again
		// replaces them for everyone.
		noCommit = Boolean.parseBoolean(settings.getProperty("NoCommit", "false"));
		databaseLogging = Boolean.parseBoolean(settings.getProperty("DatabaseLogging", "false"));
		noRevision = Boolean.parseBoolean(settings.getProperty("NoRevision", "true"));
		howLogging = Boolean.parseBoolean(settings.getProperty("HowLogging", "false"));
	}

	public Properties getSettings()
	{
		return settings;
	}

	public static boolean isNoRevision()
	{
		return noRevision;
	}

	public static boolean isLicenseCummulative()
	{
		return licenseCummulative;
	}

	public static boolean isHowLogging()
	{
		return howLogging;
	}

	// ------------------------------------------------------------------------------------------
	// state and settings

	/**
	 * 0: running; 1: not started or stopped.
	 */
	public int getServerState()
	{
		return serverState;
	}

	public void setServerState(int serverState)
	{
		// Main sets 0 at the end of start; the value is stored without any check.
		this.serverState = serverState;
	}

	/**
	 * The database: 0 Oracle (or its stand-in in Oracle mode), 1 Microsoft SQL Server.
	 */
	public int getServerType()
	{
		return serverType;
	}

	/**
	 * 0 when the server answers and its database does.
	 */
	public int getSelfTestStatus() throws Exception
	{
		// A server that is not running answers 1 without touching the database; a failing database
		// test throws instead of returning.
		if (serverState != 0)
			return 1;
		AppServer.getInstance().testDatabaseConnection();
		return 0;
	}

	public String getDatabaseCode()
	{
		// The licence's code wins; without a licence the setting DatabaseCode is used, which is
		// empty by default.
		return (licInfo != null) ? licInfo.getDatabaseCode() : settings.getProperty("DatabaseCode", "");
	}

	/**
	 * The Oracle client's home (setting OracleHome), whose bin/sqlplus runs the scripts; null when not set.
	 */
	public String getDatabaseHomeDir()
	{
		return settings.getProperty("OracleHome");
	}

	public String getDBUser()
	{
		return settings.getProperty("DBUser");
	}

	public String getDBPassword()
	{
		return settings.getProperty("DBPassword");
	}

	public String getDBConnectionURL()
	{
		// The same URL is used to build the database tool in getDBTool.
		return settings.getProperty("DBThinUrl");
	}

	public String getReportServerHost()
	{
		return settings.getProperty("ReportServerHost", "localhost");
	}

	public int getReportServerRMIPort()
	{
		// A setting that is not a whole number throws NumberFormatException.
		return Integer.parseInt(settings.getProperty("ReportServerRMIPort", "1100"));
	}

	public String getPathForDebugSystemSettings()
	{
		return settings.getProperty("DebugSystemSettingsPath", "");
	}

	public boolean isImportSystemSettingsForDebug()
	{
		return Boolean.parseBoolean(settings.getProperty("ImportSystemSettingsForDebug", "false"));
	}

	public boolean isNoCommitParameterSet()
	{
		return noCommit;
	}

	public boolean isNoPlSqlLog()
	{
		return Boolean.parseBoolean(settings.getProperty("NoPlSqlLog", "false"));
	}

	public boolean isDebugWorkingMode()
	{
		// Read from the error handling's working mode, which enableLogging switches.
		return ExceptionHandlerBase.isDebugWorkingMode();
	}

	public String getOpenTransactions()
	{
		return TransactionManager.getInstance().getOpenTransactions();
	}

	public VersionDto getServerVer()
	{
		return AppServer.getInstance().getServerVer();
	}

	public void addToLog(String message)
	{
		ExceptionHandlerServer.addToLog(message);
	}

	public void handle(Exception e) throws ServerArchipelException
	{
		ExceptionHandlerServer.handle(e);
	}

	public void handleWithLogOnly(Exception e, String message)
	{
		ExceptionHandlerServer.handleWithLogOnly(e, message);
	}

	/**
	 * A line for the server's window and log.
	 */
	public void addMessage(String message)
	{
		// Kept for the window and also written to the log at info level.
		messages.add(message);
		log.info(message);
	}

	public List<String> getMessages()
	{
		return messages;
	}

	/**
	 * Refreshes what the server's window shows.
	 */
	public void updateUI()
	{
		refresh();
	}

	// ------------------------------------------------------------------------------------------
	// licence

	/**
	 * Looks for the licence. The licence file (setting LicenseFile) is sealed by the maker; this
	 * server holds no means to open it, so without a licence the server grants nothing: no
	 * module, no connection but the administrator's, and it counts as expired.
	 */
	public void checkLicense()
	{
		// Both branches leave the same state; only the message tells a missing file from an
		// unreadable one.
		String file = settings.getProperty("LicenseFile", "");
		if (file.equals("") || !new File(file).exists())
			addMessage("No licence file: no modules, no connections but the administrator's");
		else
			addMessage("Licence file " + file + " cannot be read: no modules, no connections but the administrator's");
		// The reset also clears whatever an earlier call had set.
		licInfo = null;
		maxConnectionsFull = 0;
		maxActiveConnections = 0;
		expireDate = new Date(0);
	}

	public LicInfo getLicInfo()
	{
		return licInfo;
	}

	public Date getExpireDate()
	{
		return expireDate;
	}

	/**
	 * Writes the licensed connection counts to the peak users table.
	 */
	public void storeLicenses(Transaction trans) throws Exception
	{
		// The counts are written within the caller's transaction.
		AppServer.getInstance().storeLicenses(maxConnectionsFull, maxActiveConnections, trans);
	}

	@SuppressWarnings("unchecked")
	private PlantInfo getPlantInfo(String plantCode)
	{
		// Linear search in licence order; the first plant with an equal code wins, and a plant
		// with a null code never matches.
		if (licInfo == null || licInfo.getPlants() == null)
			return null;
		for (PlantInfo p : (ArrayList<PlantInfo>) licInfo.getPlants())
		{
			if (p.getCode() != null && p.getCode().equals(plantCode))
				return p;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private PlantInfo getPlantInfo(long plantID)
	{
		// The same search by plant ID; an unknown ID or a missing licence gives null.
		if (licInfo == null || licInfo.getPlants() == null)
			return null;
		for (PlantInfo p : (ArrayList<PlantInfo>) licInfo.getPlants())
		{
			if (p.getID() == plantID)
				return p;
		}
		return null;
	}

	private static Module findModule(PlantInfo p, String moduleCode)
	{
		// A null plant gives null, so callers can pass getPlantInfo's result straight in; the
		// first module with an equal code wins.
		if (p == null)
			return null;
		for (Module m : p.getModuleList())
		{
			if (m.getCode() != null && m.getCode().equals(moduleCode))
				return m;
		}
		return null;
	}

	/**
	 * Three results: -1 when the module is not licensed, 1 when it has expired, 0 when it can be
	 * used. A module that expired yesterday gives 1, and one without an expiry date gives 0.
	 */
	public int hasModule(String plantCode, String moduleCode)
	{
		Module m = findModule(getPlantInfo(plantCode), moduleCode);
		if (m == null)
			return -1;
		// Compared with the current moment, so a module whose expiry time lies later today still
		// gives 0.
		if (m.getExpireDate() != null && m.getExpireDate().before(new Date()))
			return 1;
		return 0;
	}

	/**
	 * Returns 0 as soon as any module can be used; otherwise 1 if any module had expired, else -1.
	 * Codes A (expired) and B (missing) give 1, and adding C (usable) makes the answer 0. An empty
	 * array gives -1.
	 */
	public int hasOneOfModules(String plantCode, String[] moduleCodes)
	{
		int result = -1;
		for (String code : moduleCodes)
		{
			int r = hasModule(plantCode, code);
			if (r == 0)
				return 0;
			if (r == 1)
				result = 1;
		}
		return result;
	}

	/** The value of the module in the licence of the plant; empty when the licence has no such module. */
	public String getModuleValue(String plantCode, String moduleCode)
	{
		Module m = findModule(getPlantInfo(plantCode), moduleCode);
		// A module that is present but has a null value returns null, not an empty string.
		return (m == null) ? "" : m.getValue();
	}

	/**
	 * Per plant code: module code -> value.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, String>> cacheModuleLists() throws ServerArchipelException
	{
		// The maps are built fresh on each call, so callers may change them. Expiry is ignored, so
		// an expired module still appears with its value.
		Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
		if (licInfo == null || licInfo.getPlants() == null)
			return result;
		for (PlantInfo p : (ArrayList<PlantInfo>) licInfo.getPlants())
		{
			Map<String, String> modules = new HashMap<String, String>();
			for (Module m : p.getModuleList())
				modules.put(m.getCode(), m.getValue());
			// A later plant with the same code replaces the earlier one in the map.
			result.put(p.getCode(), modules);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<String> getPlantCodesFromLicenceHavingModule(String moduleCode)
	{
		ArrayList<String> result = new ArrayList<String>();
		if (licInfo == null || licInfo.getPlants() == null)
			return result;
		for (PlantInfo p : (ArrayList<PlantInfo>) licInfo.getPlants())
		{
			// Only plants where the module can be used (result 0) are listed; plants where it has
			// expired are left out.
			if (hasModule(p.getCode(), moduleCode) == 0)
				result.add(p.getCode());
		}
		return result;
	}

	public ArrayList<Module> getModulesPerPlant(long plantID)
	{
		PlantInfo p = getPlantInfo(plantID);
		// Returns the plant's own list, not a copy, so a caller that changes it changes the
		// licence data; an unknown plant gets a new empty list.
		return (p == null) ? new ArrayList<Module>() : p.getModuleList();
	}

	/**
	 * The screens the licence opens in the plant.
	 */
	public ArrayList<Dialogs> getDialogsPerPlant(long plantID)
	{
		ArrayList<Dialogs> result = new ArrayList<Dialogs>();
		// A screen that two modules open appears twice in the result.
		for (Module m : getModulesPerPlant(plantID))
			result.addAll(m.getDialogList());
		return result;
	}

	/**
	 * Every screen the licence opens in the plant.
	 */
	public ArrayList<Dialogs> getAllDialogsPerPlant(long plantID)
	{
		return getDialogsPerPlant(plantID);
	}

	/**
	 * Gives the screen what the licence says of it (demo, until when); a screen the licence does
	 * not open is refused.
	 */
	public void fillDialogInfo(Dialogs dialog, ArrayList<Dialogs> licensedDialogs) throws DialogNotFoundException
	{
		// A null list behaves like an empty one, so the screen is refused.
		if (licensedDialogs != null)
		{
			for (Dialogs d : licensedDialogs)
			{
				// Matched by screen ID; the first match wins, and only its demo flag and demo end
				// date are copied onto the screen passed in.
				if (d.getID() == dialog.getID())
				{
					dialog.setDemo(d.isDemo());
					dialog.setDemoEndDate(d.getDemoEndDate());
					return;
				}
			}
		}
		throw new DialogNotFoundException("Screen " + dialog.getID() + " is not licensed");
	}

	/**
	 * The modules of the licence (in any plant) that open the screen.
	 */
	@SuppressWarnings("unchecked")
	public List<Module> getModulesForDialog(String dialogCode)
	{
		List<Module> result = new ArrayList<Module>();
		if (licInfo == null || licInfo.getPlants() == null)
			return result;
		for (PlantInfo p : (ArrayList<PlantInfo>) licInfo.getPlants())
		{
			for (Module m : p.getModuleList())
			{
				for (Dialogs d : m.getDialogList())
				{
					// The contains check keeps one module from being added twice when it lists the
					// screen more than once. It uses equals, which Module does not override, so
					// equal-looking modules of two plants both appear.
					if (dialogCode != null && dialogCode.equals(d.getCode()) && !result.contains(m))
						result.add(m);
				}
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Dialogs> getDialogsForAllPlants()
	{
		ArrayList<Dialogs> result = new ArrayList<Dialogs>();
		if (licInfo == null || licInfo.getPlants() == null)
			return result;
		for (PlantInfo p : (ArrayList<PlantInfo>) licInfo.getPlants())
			result.addAll(getDialogsPerPlant(p.getID()));
		return result;
	}

	public boolean isEnterpriseModuleEnabled()
	{
		// True when at least one plant can use the module; the three checks below apply the same
		// rule to their own module codes.
		return !getPlantCodesFromLicenceHavingModule("ENTERPRISE").isEmpty();
	}

	public boolean isLdapModule()
	{
		return !getPlantCodesFromLicenceHavingModule("LDAP").isEmpty();
	}

	public boolean isSnmpAgentEnabled()
	{
		return !getPlantCodesFromLicenceHavingModule("SNMPAGENT").isEmpty();
	}

	public boolean isUserGroupDialogAccessModuleEnabled()
	{
		return !getPlantCodesFromLicenceHavingModule("USERGROUPDIALOGACCESS").isEmpty();
	}

	// ------------------------------------------------------------------------------------------
	// sessions (IABSServer)

	public void addUser(String userName, long sessionID, String sessionUUID, boolean singleTask, String stationName)
	{
		// Replaces any earlier entry with the same session ID; the LinkedHashMap keeps entries in
		// login order for the window.
		users.put(sessionID, userName + " @ " + stationName + (singleTask ? " (single task)" : ""));
		addMessage("User " + userName + " logged in (session " + sessionID + ")");
	}

	public void addUserMsgReused(String userName, long sessionID)
	{
		addMessage("User " + userName + " reconnected to session " + sessionID);
	}

	public void removeUser(long sessionID, String sessionUUID, boolean writeInLog)
	{
		// For an unknown session, remove returns null, which then appears as null in the message.
		String user = users.remove(sessionID);
		if (writeInLog)
			addMessage("Session " + sessionID + " (" + user + ") logged out");
	}

	public void updateUser(long sessionID, String stationName)
	{
		String user = users.get(sessionID);
		// The pattern cuts everything from the first " @ " to the end, so the single-task mark is
		// dropped too: "user1 @ st1 (single task)" becomes "user1 @ st2".
		if (user != null)
			users.put(sessionID, user.replaceFirst(" @ .*$", " @ " + stationName));
	}

	/**
	 * Ends the session (the server's window or its stop does this).
	 */
	public void disconnect(long sessionID)
	{
		// The application server ends the session first; removing the entry again is harmless if
		// it is already gone.
		AppServer.getInstance().logout(sessionID);
		users.remove(sessionID);
	}

	public Map<Long, String> getUsers()
	{
		return users;
	}

	public void refresh()
	{
		// the window reads the sessions from getUsers when it repaints
	}

	public long getMaxActiveConnectionsCount()
	{
		return maxActiveConnections;
	}

	public long getMaxConnectionsFull()
	{
		return maxConnectionsFull;
	}

	// ------------------------------------------------------------------------------------------
	// database maintenance (the administrator's tools)

	public String getDBUpdateType()
	{
		return settings.getProperty("DBUpdateType", "");
	}

	public TreeMap<String, String> getLastScriptList() throws ServerArchipelException
	{
		TreeMap<String, String> result = new TreeMap<String, String>();
		// A missing or unreadable folder makes listFiles return null, which gives an empty map.
		File dir = new File(ABSFolders.getInstance().getSQLScriptsFolder());
		File[] files = dir.listFiles();
		if (files == null)
			return result;
		// A name such as Script_5.2.010.sql matches, and group 1, here 5.2, becomes the key; the
		// match ignores case.
		Pattern p = Pattern.compile("Script_(\\d+\\.\\d+)\\..*\\.sql", Pattern.CASE_INSENSITIVE);
		for (File f : files)
		{
			Matcher m = p.matcher(f.getName());
			if (!m.matches())
				continue;
			String last = result.get(m.group(1));
			// The last script is the greatest name in string order. Script_5.2.010.sql beats
			// Script_5.2.009.sql, but Script_5.2.9.sql also beats Script_5.2.10.sql, so only
			// script numbers of equal width compare by value. The map's keys sort the same way,
			// with 5.10 before 5.2.
			if (last == null || last.compareTo(f.getName()) < 0)
				result.put(m.group(1), f.getName());
		}
		return result;
	}

	public void retrieveVersions() throws ServerArchipelException
	{
		// The server version is read first and the database version second, in the same order Main
		// uses.
		AppServer.getInstance().retrieveVersions();
		AppServer.getInstance().retrieveDBVersions();
	}

	public VersionDto getDBVersion()
	{
		return AppServer.getInstance().getDatabaseVer();
	}

	public void saveScriptContent(File script) throws ServerArchipelException
	{
		Transaction trans = null;
		PreparedStatement stmt = null;
		try
		{
			trans = TransactionManager.getInstance().getServerTransaction();
			// Updates the row that has the file's name; if no such row exists, nothing is stored
			// and no error is raised.
			stmt = trans.getConnection().prepareStatement("update SQLSCRIPT set SCRIPTCONTENT = ? where SCRIPTNAME = ?");
			// The file is read in the platform's default charset, so the stored text depends on
			// the machine the server runs on.
			stmt.setString(1, new String(Files.readAllBytes(script.toPath()), Charset.defaultCharset()));
			stmt.setString(2, script.getName());
			stmt.executeUpdate();
			trans.commit();
		}
		catch (Exception e)
		{
			// Any failure, including one from the commit, goes to the server handler, which can
			// rethrow it.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// The statement is closed and the transaction released on every path, whether the
			// update succeeded or failed.
			DbUtils.close(stmt);
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings()
	{
		return AppServer.getInstance().retrieveDatabaseLoggingSettings();
	}

	public void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli)
	{
		AppServer.getInstance().updateDatabaseLoggingSettings(dsli);
	}

	public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getServerTransaction();
			// The delegate comes from Main's context, so this works only after Main.start has
			// built that context.
			return Main.applicationContext.getBean(IPDApplicationServer.class).getDBConsistencyCheck(trans);
		}
		finally
		{
			// Exceptions from the delegate pass to the caller unchanged; the transaction is still
			// released.
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The Admin tool's general server log: the working mode of the error handling and the transaction log.
	 */
	public void enableLogging(boolean enable)
	{
		// enable maps to working mode 0 and disable to 1; the transaction debug log follows the
		// same switch.
		ExceptionHandlerBase.setWorkingMode(enable ? 0 : 1);
		TransactionDebugLogger.getInstance().setEnabled(enable);
	}

	/**
	 * Through the database tool, which knows what its database keeps as stored code.
	 */
	public void compileObjects() throws ServerArchipelException
	{
		getDBTool().compileInvalidObjectsWrapper();
	}

	// ------------------------------------------------------------------------------------------
	// the database tool (DBA tool, consistency checks)

	/**
	 * The database tool for the server type: 0, the Oracle server's stand-in (H2 in Oracle mode).
	 * The tool logs on with the server's own database settings until the administrator logs on.
	 */
	public synchronized DBTool getDBTool() throws ServerArchipelException
	{
		// The method is synchronized, so concurrent first calls build only one tool.
		if (dbTool == null)
		{
			// Only type 0 has a tool; any other type fails on every call, because dbTool stays
			// null.
			if (serverType != 0)
				throw new DBToolException("No database tool for server type " + serverType, "");
			try
			{
				DBTool tool = new H2DBTool(FrameServer.getInstance(), getDBConnectionURL());
				// DBServerName is passed for both host arguments, and DBPortNumber defaults to 0
				// here, unlike 1521 in Main.
				tool.setDatabaseParameters(settings.getProperty("DBSID"), getDBUser(), getDBPassword(), settings.getProperty("DBServerName"),
						settings.getProperty("DBServerName"), settings.getProperty("DBTimezone"),
						Integer.parseInt(settings.getProperty("DBPortNumber", "0")), getDatabaseHomeDir());
				// Assigned only after setDatabaseParameters has succeeded, so a failed setup is
				// tried again on the next call.
				dbTool = tool;
			}
			catch (ServerArchipelException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				// If the handler returns without throwing, dbTool is still null and that null is
				// returned.
				ExceptionHandlerServer.handle(e);
			}
		}
		return dbTool;
	}

	public String[] initDatabases() throws ServerArchipelException
	{
		return getDBTool().initDatabases();
	}

	public boolean connectToDatabase(String dbName, String user, String password, boolean sysdba) throws ServerArchipelException
	{
		return getDBTool().connectToDatabase(dbName, user, password, sysdba);
	}

	public Vector getDatabaseUsers(String dbName, boolean isOriginal, String user) throws ServerArchipelException
	{
		return getDBTool().getDatabaseUsers(dbName, isOriginal, user);
	}

	/**
	 * An application user (with a schema of its own) or a reporting user, in the data tablespace.
	 */
	public Vector createUserInDatabase(String dbName, String userName, String password, boolean applicationUser) throws Exception
	{
		return getDBTool().createUserInDatabase(userName, password, getDataTblspaceName(), applicationUser);
	}

	public Vector createSortingUserInDatabase(String dbName, String ownerName, String sortingUser, String password) throws Exception
	{
		// The data tablespace name is passed for both tablespace arguments.
		return getDBTool().createSortingUserInDatabase(sortingUser, password, getDataTblspaceName(), getDataTblspaceName());
	}

	public Vector dropUserFromDatabase(String dbName, String userName, boolean abs) throws Exception
	{
		// Calls the four-argument form with dumpDirFl set to true.
		return dropUserFromDatabase(dbName, userName, abs, true);
	}

	public Vector dropUserFromDatabase(String dbName, String userName, boolean abs, boolean dumpDirFl) throws Exception
	{
		return getDBTool().dropUserFromDatabase(dbName, userName, abs, dumpDirFl);
	}

	public String getDataTS(String dbName, String tspace) throws ServerArchipelException
	{
		// The tool takes the tablespace first and the database name second, the reverse of this
		// method's parameters.
		return getDBTool().getDataTS(tspace, dbName);
	}

	public String getDataTblspaceName()
	{
		// The tablespace names live in the application server; these four methods only forward to
		// it.
		return AppServer.getInstance().getDataTblspaceName();
	}

	public void setDataTblspaceName(String dataTS)
	{
		AppServer.getInstance().setDataTblspaceName(dataTS);
	}

	public String getTablespaceName()
	{
		return AppServer.getInstance().getTablespaceName();
	}

	public void setTablespaceName(String indxTS)
	{
		AppServer.getInstance().setTablespaceName(indxTS);
	}

	public void rebuildIndexes(String dbName, String user) throws ServerArchipelException
	{
		getDBTool().rebuildIndexes(dbName, user);
	}

	public void analyseSchema(String dbName, String user) throws ServerArchipelException
	{
		getDBTool().analyseSchema(dbName, user);
	}

	public String getUserDatabaseVersion(String dbName, String user) throws Exception
	{
		return getDBTool().getUserDatabaseVersion(dbName, user);
	}

	public String getUserCustomerCode(String dbName, String user) throws Exception
	{
		return getDBTool().getUserCustomerCode(dbName, user);
	}

	public void actionsAfterImport(String dbName, String user) throws Exception
	{
		getDBTool().actionsAfterImport(dbName, user);
	}

	public ArrayList getAllTableNames(String dbName, String user) throws Exception
	{
		return getDBTool().getAllTableNames(dbName, user);
	}

	public ArrayList getAllI_TableNames(String dbName, String user) throws Exception
	{
		return getDBTool().getAllI_TableNames(dbName, user);
	}

	public String retrieveBackupLocation(String dbName, String directory) throws ServerArchipelException
	{
		return getDBTool().retrieveBackupLocation(dbName, directory);
	}

	public void updateBackupLocation(String dbName, String directory, String location) throws ServerArchipelException
	{
		getDBTool().updateBackupLocation(dbName, directory, location);
	}

	public boolean retreiveBeckupDirectoryAccessForNormalConnection(String dbName, String directory, boolean forImport) throws ServerArchipelException
	{
		return getDBTool().retreiveBeckupDirectoryAccessForNormalConnection(dbName, directory, forImport);
	}

	public String[] retreiveBackupFileNamesFromBackupLocation(String dbName, String user, String location) throws ServerArchipelException
	{
		return getDBTool().retreiveBackupFileNamesFromBackupLocation(dbName, user, location);
	}

	/**
	 * operation 1: export, 2: import, 3: access to the backup directory.
	 */
	public boolean retrieveBackupPermission(String dbName, String user, String directory, int operation) throws ServerArchipelException
	{
		return getDBTool().retrieveBackupPermission(dbName, user, directory, operation);
	}

	public void grantOrRevokeBackupPermission(boolean grant, String dbName, String user, String directory) throws ServerArchipelException
	{
		getDBTool().grantOrRevokeBackupPermission(grant, dbName, user, directory);
	}

	public String retrieveDatabaseSCN(String dbName) throws ServerArchipelException
	{
		return getDBTool().retrieveDatabaseSCN(dbName);
	}

	public String retrieveDBVersion(String dbName) throws ServerArchipelException
	{
		return getDBTool().retrieveDBVersion(dbName);
	}

	/**
	 * The export runs on the database server into the backup location (the password of the user
	 * and the parameter file serve the export program of the client's machine only).
	 */
	public void startDataPumpExport(String dbName, String user, String password, String location, String fileName, boolean consistent,
			boolean useParamFile, String paramFileName, String scn) throws ServerArchipelException
	{
		getDBTool().startDataPumpExport(dbName, user, location, getDBTool().getHostName(), fileName, false, false, getDataTblspaceName(), scn);
	}

	public void startDataPumpImport(String dbName, String user, String password, String directory, String fileName, String fromUser,
			boolean useParamFile, String paramFileName) throws ServerArchipelException
	{
		getDBTool().startDataPumpImport(dbName, user, directory, fileName, fromUser, getDataTblspaceName(), false, password);
	}

	/**
	 * The folder of the last import or export, kept in the settings.
	 */
	public void setDefaultDirectoryImportExport(String directory)
	{
		// A null directory is ignored, since Properties cannot hold null values; the change stays
		// in memory and is not written to any file here.
		if (directory != null)
			settings.setProperty("DefaultDirectoryImportExport", directory);
	}

	/**
	 * The name of the last update script of the newest version.
	 */
	public String getlastScriptOfCurrentVersion() throws ServerArchipelException
	{
		return getDBTool().getlastScriptOfCurrentVersion();
	}

	/**
	 * The customer code and the language code of the licence (both null without a licence).
	 */
	public ArrayList getCustomerCodeAndLanguageCodeFromLicenseFile()
	{
		ArrayList result = new ArrayList();
		// The list always has two entries, nulls included, so callers can read index 0 and index 1
		// without checking the size.
		result.add(licInfo == null ? null : licInfo.getDatabaseCode());
		result.add(licInfo == null ? null : licInfo.getLanguageCode());
		return result;
	}

	/**
	 * The plants of the licence, as plants with code and name (none without a licence).
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getAllPlantCodeFromLicenseFile()
	{
		ArrayList result = new ArrayList();
		if (licInfo == null || licInfo.getPlants() == null)
			return result;
		for (PlantInfo p : (ArrayList<PlantInfo>) licInfo.getPlants())
		{
			// Only the key, code and name from the licence are set on the new plant object.
			Plant plant = new Plant(p.getID());
			plant.setCode(p.getCode());
			plant.setName(p.getName());
			result.add(plant);
		}
		return result;
	}
}
