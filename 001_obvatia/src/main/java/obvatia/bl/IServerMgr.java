/*
 * Gathers what the administrator's tools need from the running server. That covers its state, type
 * and versions, its log and error handling, the update scripts and database logging settings, and
 * a database tool that works on users, tablespaces, indexes, backups and data-pump export and
 * import. ServerMgr is the implementation shown here. It is a single shared instance that forwards
 * most calls either to the application server or to the database tool it creates on first use.
 * Failures declared as ServerArchipelException come from the server's exception handling or from
 * that tool.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.Vector;

/**
 * What the administrator's tools ask of the server program (in it, or remotely through the
 * remote bridge).
 */
public interface IServerMgr
{
	/**
	 * In ServerMgr the state starts at 1, and Main sets it to 0 after every start step has
	 * succeeded.
	 */
	public int getServerState();

	/**
	 * Read from the setting ServerType, which defaults to 0; only type 0 gets a database tool in
	 * ServerMgr.
	 */
	public int getServerType();

	public VersionDto getServerVer();

	public String getDatabaseHomeDir();

	public String getDBConnectionURL();

	/**
	 * A text built by the transaction manager from the transactions it holds open at the time of
	 * the call.
	 */
	public String getOpenTransactions();

	public boolean isDebugWorkingMode();

	/**
	 * ServerMgr reads the setting NoPlSqlLog afresh on each call; it is false when the setting is
	 * absent.
	 */
	public boolean isNoPlSqlLog();

	public void addToLog(String message);

	/**
	 * Hands the exception to the server's exception handling, which can rethrow it as a
	 * ServerArchipelException.
	 */
	public void handle(Exception e) throws ServerArchipelException;

	/**
	 * Logs the exception together with the message; it declares no checked exception, so it can be
	 * called from catch and finally blocks.
	 */
	public void handleWithLogOnly(Exception e, String message);

	/**
	 * How the database is updated (setting DBUpdateType).
	 */
	public String getDBUpdateType();

	/**
	 * Per version "major.minor", the name of its last update script in the scripts folder.
	 */
	public TreeMap<String, String> getLastScriptList() throws ServerArchipelException;

	/**
	 * Reads the server version first and the database version second, so getServerVer and
	 * getDBVersion give current values afterwards.
	 */
	public void retrieveVersions() throws ServerArchipelException;

	public VersionDto getDBVersion();

	/**
	 * Stores the text of a script that was run (SQLSCRIPT.SCRIPTCONTENT).
	 */
	public void saveScriptContent(File script) throws ServerArchipelException;

	/**
	 * Read through the application server; updateDatabaseLoggingSettings writes the same object
	 * type back.
	 */
	public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings();

	public void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli);

	/**
	 * Runs the consistency checks in a server transaction and returns one result object per check.
	 */
	public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() throws ServerArchipelException;

	/**
	 * The server's own general log (debug working mode) on or off.
	 */
	public void enableLogging(boolean enable);

	/**
	 * Recompiles the invalid stored objects of the schema.
	 */
	public void compileObjects() throws ServerArchipelException;

	// the DBA tool: what the server's database tool does for it

	/**
	 * The databases the DBA tool can work on.
	 */
	public String[] initDatabases() throws ServerArchipelException;

	/**
	 * Logs the DBA tool on to the named database; sysdba asks for administrator rights on that
	 * connection.
	 */
	public boolean connectToDatabase(String dbName, String user, String password, boolean sysdba) throws ServerArchipelException;

	public Vector getDatabaseUsers(String dbName, boolean isOriginal, String user) throws ServerArchipelException;

	public Vector createUserInDatabase(String dbName, String userName, String password, boolean applicationUser) throws Exception;

	public Vector createSortingUserInDatabase(String dbName, String ownerName, String sortingUser, String password) throws Exception;

	public Vector dropUserFromDatabase(String dbName, String userName, boolean abs) throws Exception;

	/**
	 * The three-argument overload calls this one with dumpDirFl set to true.
	 */
	public Vector dropUserFromDatabase(String dbName, String userName, boolean abs, boolean dumpDirFl) throws Exception;

	public String getDataTS(String dbName, String tspace) throws ServerArchipelException;

	/**
	 * The data and index tablespace names are held by the application server; ServerMgr passes the
	 * data name on when it creates users, exports and imports.
	 */
	public String getDataTblspaceName();

	public void setDataTblspaceName(String dataTS);

	public String getTablespaceName();

	public void setTablespaceName(String indxTS);

	public void rebuildIndexes(String dbName, String user) throws ServerArchipelException;

	public void analyseSchema(String dbName, String user) throws ServerArchipelException;

	public String getUserDatabaseVersion(String dbName, String user) throws Exception;

	public String getUserCustomerCode(String dbName, String user) throws Exception;

	public void actionsAfterImport(String dbName, String user) throws Exception;

	public ArrayList getAllTableNames(String dbName, String user) throws Exception;

	public ArrayList getAllI_TableNames(String dbName, String user) throws Exception;

	public String retrieveBackupLocation(String dbName, String directory) throws ServerArchipelException;

	public void updateBackupLocation(String dbName, String directory, String location) throws ServerArchipelException;

	public boolean retreiveBeckupDirectoryAccessForNormalConnection(String dbName, String directory, boolean forImport) throws ServerArchipelException;

	public String[] retreiveBackupFileNamesFromBackupLocation(String dbName, String user, String location) throws ServerArchipelException;

	public boolean retrieveBackupPermission(String dbName, String user, String directory, int operation) throws ServerArchipelException;

	public void grantOrRevokeBackupPermission(boolean grant, String dbName, String user, String directory) throws ServerArchipelException;

	public String retrieveDatabaseSCN(String dbName) throws ServerArchipelException;

	public String retrieveDBVersion(String dbName) throws ServerArchipelException;

	public void startDataPumpExport(String dbName, String user, String password, String location, String fileName, boolean consistent,
			boolean useParamFile, String paramFileName, String scn) throws ServerArchipelException;

	public void startDataPumpImport(String dbName, String user, String password, String directory, String fileName, String fromUser,
			boolean useParamFile, String paramFileName) throws ServerArchipelException;

	public void setDefaultDirectoryImportExport(String directory);

	/**
	 * The name comes from the database tool, not from the scripts folder that getLastScriptList
	 * reads.
	 */
	public String getlastScriptOfCurrentVersion() throws ServerArchipelException;

	/**
	 * A list of two entries, the customer code first and the language code second.
	 */
	public ArrayList getCustomerCodeAndLanguageCodeFromLicenseFile();

	/**
	 * Each entry is a plant object that carries the licence's plant key, code and name.
	 */
	public ArrayList getAllPlantCodeFromLicenseFile();
}
