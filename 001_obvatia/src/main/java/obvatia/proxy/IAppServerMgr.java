/*
 * ProxyAppServer builds the proxy for these methods without a session, so each call reaches the
 * server as a RemoteInvocation without a session. Its result or exception is recreated on the
 * client. ProxyAppServer wraps many of the methods: the setting and module reads turn faults into
 * logged or shown defaults, while others such as getCompanyShortName pass through unchanged.
 */
package obvatia.proxy;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Locale;

import com.healthmarketscience.rmiio.RemoteInputStream;

import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.TransactionDebugParameters;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.Flag;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.UserSession;
import obvatia.callback.ICallbackManager;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.ServerShutDownException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.util.SelectionCriteria;

/**
 * What the clients ask of the application server itself, outside any session: the login and
 * logout, the workstation, the versions, the system settings and licensed modules of a plant,
 * and the progress of their processes (reached through the remote bridge, see ProxyAppServer).
 */
public interface IAppServerMgr {

	/**
	 * ProxyAppServer passes the local IP address (the loopback address when the host cannot be
	 * resolved), the client version and -1 as loginPlantId. It passes isReconnect as true only
	 * when it logs on again after a lost connection. From the returned UserSession it keeps the
	 * session UUID, session ID, user profile, workstation and, if none is set yet, the business
	 * unit. A rejected login throws before any of that state changes.
	 */
	UserSession login(String sysUserName, String password, boolean onlySysAdmin, String hostName, String ipAddress, int portClient, String clientVersion, boolean isConversion, boolean searchWSByName, boolean isAutoLogin, boolean checkChangePassword, boolean touchScreen, long loginPlantId, boolean isReconnect)
			throws RemoteException, InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException, InvalidVersionException, ServerArchipelException, SysAdminException, ServerShutDownException;

	/**
	 * The session is passed as an argument because the invocation of this interface carries none.
	 */
	void logout(String sessionUUID);

	/** The log-on of a mobile device's user (route assistant web services), the session of its calls. */
	UserSession loginMobileUser(String appVersion, String mobileUser, String password, String plantCode, String mobileDeviceCode)
			throws RemoteException, InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException, InvalidVersionException,
			ServerArchipelException, SysAdminException, obvatia.exceptions.WebServicesException, Exception;

	void logoutMobileUser(String sessionUUID);

	long verifyIfUserExists(String username, String password, boolean touchScreen, boolean weightOvveride) throws RemoteException, InvalidSysUserException, ServerArchipelException;

	String getSysUserName(long sysUserID);

	String getMessageAtLogin() throws ServerArchipelException;
	/** Changes the user's password when the old one is right (the new one typed twice on the client). */
	void changePassword(String userName, String oldPassword, String newPassword) throws ChangePasswordException, ServerArchipelException;

	// workstation

	Workstation getWsInfoForLogin(String code) throws ServerArchipelException;

	/**
	 * The one-argument form is the one ProxyAppServer.setStationName uses to refresh its
	 * workstation after moving the session.
	 */
	Workstation getWsInfoForLogin(String code, boolean searchSettingsByComputerName) throws ServerArchipelException;

	Workstation getWorkstationByNumber(String stationNumber) throws ServerArchipelException;

	/**
	 * ProxyAppServer.getExistingWorkstation passes straight through to this method.
	 */
	Workstation getExistingWorkstation(String description) throws ServerArchipelException;

	long addWorkstationForLogin(Workstation obj) throws ServerArchipelException;

	void updateWorkstationForLogin(Workstation obj) throws ServerArchipelException;

	String getCandidateWorkstationIdentifier();

	Plant getPlantInfoForLogin(long plantID) throws ServerArchipelException;

	void registerFormName(long currentSysUserID, boolean register, String formName);

	/** Moves the session to the workstation of the number. */
	void setStationName(long sessionID, String stationNumber) throws ServerArchipelException;

	// versions and server

	VersionDto getServerVer();

	VersionDto getPatchServerVer();

	String getServerVersion(boolean checkPatch, boolean addHash, boolean shortHash);

	/** The time at which the cluster of this server is to shut down, or null when none is set. */
	java.sql.Timestamp getServerShutDownTime();

	String getDatabaseVersion();

	/**
	 * getDatabaseCode and getCompanyShortName are forwarded by ProxyAppServer without any fault
	 * handling, unlike the setting reads.
	 */
	String getDatabaseCode();

	String getCompanyShortName();

	String getABSHomePage();

	String getLogFolder();

	boolean removeFile(String fileName);

	boolean isNewSchedulingMechanism();

	boolean isEnterpriseModeEnabled();

	boolean isLDAPModule();

	ArrayList<LDAPSettings> getLDAPSettings(SelectionCriteria sc) throws ServerArchipelException;

	boolean isDatabaseSettingsOverAllUniqueGarmentID();

	void startDiagnostics(String id, String user, long duration, boolean threadStart, boolean serverHeapStart, boolean transactionLogStart, boolean scansLoggingStart, boolean exportSystemSettings, TransactionDebugParameters tdp);

	void stopDiagnostics();

	ICallbackManager getCallbackManager();

	/** A file of the server, sent as a stream. */
	RemoteInputStream getFile(String fileName) throws Exception;

	// data of the plant

	long getStatusID(String statusType, String statusCode, Locale locale) throws ServerArchipelException;

	long getDefaultForTable(String table, Locale locale) throws ServerArchipelException;

	long getSequenceNextVal(String seqName) throws RemoteException, Exception;

	Flag getAutoFlag(int autoFlagType, long plantID) throws ServerArchipelException;

	/**
	 * ProxyAppServer calls this and the typed forms below with its current plant. That plant is
	 * null when neither a business unit nor the workstation supplies one. A fault is shown to the
	 * user and replaced by null, false or 0.
	 */
	Object getSettingValue(Plant plant, String settingName) throws ServerArchipelException;

	boolean getBooleanSettingValue(Plant plant, String settingName) throws ServerArchipelException;

	/**
	 * ProxyAppServer's getIntegerSettingValue maps to this method and gives 0 when the call fails.
	 */
	int getIntSettingValue(Plant plant, String settingName) throws ServerArchipelException;

	String getStringSettingValue(Plant plant, String settingName) throws ServerArchipelException;

	Float getFloatSettingValue(Plant plant, String settingName) throws ServerArchipelException;

	boolean isSettingUsedAsDefault(Plant plant, String settingName) throws ServerArchipelException;

	void updateSystemSettingsList(obvatia.bl.applicationaccess.SystemSetting ss_) throws ServerArchipelException;

	/**
	 * ProxyAppServer counts a fault here as no module and only logs it; for getModuleValue a fault
	 * gives null.
	 */
	boolean hasModule(String plantCode, String moduleCode) throws ServerArchipelException;

	String getModuleValue(String plantCode, String moduleCode) throws ServerArchipelException;
}
