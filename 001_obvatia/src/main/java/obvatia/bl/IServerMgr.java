package obvatia.bl;

import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * What the administrator's tools ask of the server program (in it, or remotely through the
 * remote bridge).
 */
public interface IServerMgr
{
	public int getServerState();

	public int getServerType();

	public VersionDto getServerVer();

	public String getDatabaseHomeDir();

	public String getDBConnectionURL();

	public String getOpenTransactions();

	public boolean isDebugWorkingMode();

	public boolean isNoPlSqlLog();

	public void addToLog(String message);

	public void handle(Exception e) throws ServerArchipelException;

	public void handleWithLogOnly(Exception e, String message);

	/**
	 * How the database is updated (setting DBUpdateType).
	 */
	public String getDBUpdateType();

	/**
	 * Per version "major.minor", the name of its last update script in the scripts folder.
	 */
	public TreeMap<String, String> getLastScriptList() throws ServerArchipelException;

	public void retrieveVersions() throws ServerArchipelException;

	public VersionDto getDBVersion();

	/**
	 * Stores the text of a script that was run (SQLSCRIPT.SCRIPTCONTENT).
	 */
	public void saveScriptContent(File script) throws ServerArchipelException;

	public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings();

	public void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli);

	public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() throws ServerArchipelException;

	/**
	 * The server's own general log (debug working mode) on or off.
	 */
	public void enableLogging(boolean enable);

	/**
	 * Recompiles the invalid stored objects of the schema.
	 */
	public void compileObjects() throws ServerArchipelException;
}
