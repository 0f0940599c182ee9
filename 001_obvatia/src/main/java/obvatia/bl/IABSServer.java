/*
 * Declares the callbacks the application server makes to the program hosting it: a session added,
 * reused, updated, removed or forcibly disconnected, a refresh, the licensed connection limits,
 * and module checks per plant backed by cached module lists.
 */
package obvatia.bl;

import obvatia.exceptions.ServerArchipelException;

import java.util.Map;

/**
 * What the application server tells and asks of the server program that runs it: the sessions
 * coming and going (shown in its window), the licensed connections and modules.
 */
public interface IABSServer
{
	public void addUser(String userName, long sessionID, String sessionUUID, boolean singleTask, String stationName);

	public void addUserMsgReused(String userName, long sessionID);

	public void removeUser(long sessionID, String sessionUUID, boolean writeInLog);

	public void updateUser(long sessionID, String stationName);

	public void disconnect(long sessionID);

	public void refresh();

	public long getMaxActiveConnectionsCount();

	public long getMaxConnectionsFull();

	/**
	 * 0: the plant has the module, 1: it has it but it expired, -1: it has not.
	 */
	public int hasModule(String plantCode, String moduleCode);

	public int hasOneOfModules(String plantCode, String[] moduleCodes);

	public String getModuleValue(String plantCode, String moduleCode);

	/**
	 * The only method declared to throw the server exception; its result is keyed by strings on
	 * both levels.
	 */
	public Map<String, Map<String, String>> cacheModuleLists() throws ServerArchipelException;
}
