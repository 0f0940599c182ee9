package obvatia.bl;

import obvatia.exceptions.ServerArchipelException;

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
}
