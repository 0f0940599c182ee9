/*
 * Declares what sessions and the server's own parts call on the application server: the login
 * variants that each return a UserSession, logout by numeric id or by UUID, typed reads of plant
 * settings, module licence checks, the database logging settings, and registries that let one
 * session see what others hold, such as packing note lines and locked batches. Later calls
 * identify the caller by the Session or UserSession that a login produced.
 */
package obvatia.bl.session;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.exceptions.WebServicesException;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the sessions and the server's own parts ask of the application server: login and logout,
 * system settings and licensed modules of a plant, logging settings, locks shared between
 * sessions.
 */
public interface IAppServerCommon
{
	/**
	 * Three login paths: mobile devices with plant and device code, web mobile users by station
	 * number, and workstation clients with address, port and client version; each returns a
	 * UserSession for the client to keep.
	 */
	public UserSession loginMobileUser(String appVersion, String mobileUser, String password, String plantCode, String mobileDeviceCode) throws RemoteException, InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException, InvalidVersionException, ServerArchipelException, SysAdminException, WebServicesException, Exception;

	public UserSession loginWebMobileUser(String mobileUser, String password, String stationNo) throws RemoteException, InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException, InvalidVersionException, ServerArchipelException, SysAdminException, WebServicesException, Exception;

	public UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, String clientVersion, boolean isConversion) throws RemoteException, InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, InvalidVersionException, ServerArchipelException, SysAdminException;

	/**
	 * Two overloads, because a Session and its UserSession carry both a numeric id and a UUID
	 * string, and either one identifies the session.
	 */
	public void logout(long sessionID);

	public void logout(String sessionUUID);

	/**
	 * Typed reads of one named setting of a plant; the caller picks the getter that matches the
	 * setting's type.
	 */
	public boolean getBooleanSettingValue(Plant plant, String settingName) throws ServerArchipelException;

	public char getCharSettingValue(Plant plant, String settingName) throws ServerArchipelException;

	public int getIntSettingValue(Plant plant, String settingName) throws ServerArchipelException;

	public String getStringSettingValue(Plant plant, String settingName) throws ServerArchipelException;

	/**
	 * Takes the caller's Transaction so the default is read within that work.
	 */
	public long getDefaultForTable(Transaction trans, String table, Locale locale) throws ServerArchipelException;

	/**
	 * Declares Exception as well, so callers must catch it in any case.
	 */
	public long getSequenceNextVal(String seqName) throws RemoteException, Exception;

	/**
	 * The one-argument form names no plant; the two-argument form checks the module for the given
	 * plant code.
	 */
	public boolean hasModule(String moduleCode) throws ServerArchipelException;

	public boolean hasModule(String plantCode, String moduleCode) throws ServerArchipelException;

	/**
	 * Varargs, and unlike hasModule it declares no checked exception.
	 */
	public boolean hasOneOfModules(String ... modules);

	/**
	 * Returns an int status rather than a boolean.
	 */
	public int isExpiredModule(String plantCode, String moduleCode) throws ServerArchipelException;

	public String getModuleValue(String moduleCode) throws ServerArchipelException;

	public String getModuleValue(String plantCode, String moduleCode) throws ServerArchipelException;

	/**
	 * This pair reads and replaces the DatabaseSettingsLoggingInfo that decides which servers mark
	 * their database sessions.
	 */
	public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings();

	public void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli);

	public String getCompanyCodeAndLanguage() throws ServerArchipelException;

	public boolean removeFile(final String fileName);

	public String getLogFolder();

	/**
	 * Takes the session to leave out, so a session that asks does not find its own lock.
	 */
	public DTOCode getBatchLockedInfo(final Session excludeSession) throws ServerArchipelException;

	public boolean isNewSchedulingMechanism();

	/**
	 * Registration is keyed by session; the unregister call takes only the session, so it drops
	 * whatever that session registered.
	 */
	public void registerPackingNoteLinePerSession(final Session session, final long packingNoteLineId);

	public void unregisterPackingNoteLinePerSession(final Session session);

	/**
	 * Checks every session except the one passed, so a session never blocks itself.
	 */
	public boolean isPackingNoteLineProcessedByOtherSession(final Session excludedSession, final long packingNoteLined);

	public BusinessUnit getFirstBusinessUnitOfPlant(final PlantProcess plantprocess) throws ServerArchipelException;

	public Locale getCustomerLocale();

	public boolean checkIfCanLoginToAppServer(final String systemuser, final String password, final String workstation) throws RemoteException, Exception;

	public ArrayList<LDAPSettings> getLDAPSettings(final SelectionCriteria sc) throws ServerArchipelException;

	public SysUserProfile getUserCredentialsForDomainLoginOrSSO(final String domainUserName) throws ServerArchipelException;

	/**
	 * Asks, for the given web mobile session, whether it is to be logged out.
	 */
	public boolean isLogoutWebMobileUser(final UserSession userSession) throws ServerArchipelException;

	public InternalImage getImage(final long plantID) throws ServerArchipelException;

	public List<String> exportSystemSettings(final String fileName) throws ServerArchipelException;
}
