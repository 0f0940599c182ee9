package obvatia.bl.session;

import obvatia.bl.IABSServer;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPeakUsers;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.LicenseException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.ServerShutDownException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.xml.ws.Holder;

import org.apache.log4j.Logger;

public class AppServer extends ABSUnicastRemoteObject implements IAppServer,
    		IAppServerCommon, IRemoteBridge, IAppServerMgr
{
	private static final Logger log = Logger.getLogger(AppServer.class);
	
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	
	private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<Session>());

	private ApplicationServer registeredDBObject; //The object that represents the server in the database.
	private IABSServer serverManager;
	private Timestamp serverShutDownTime = null;
	private transient IPDPeakUsers pdPeakUsers;
	private transient IPDPlant pdPlant;
	private transient IPDSysUserProfile pdSYSUser;
	private transient IPDWorkstation pdWorkstation;
	private static int serverLogLevel = 0;// 0-no log, 1 show timestamp and memory

	private final static ThreadLocal<LinkedList<Holder<Session>>> CURRENT_SESSION = new ThreadLocal<LinkedList<Holder<Session>>>() {
		@Override
	    protected LinkedList<Holder<Session>> initialValue() { 
			return new LinkedList<Holder<Session>>(); 
	    } 
	};

	static {
		CURRENT_SESSION.set(new LinkedList());
	}
	
	public synchronized UserSession login(String sysUserName, String password,
			boolean onlySysAdmin, String HostName, String ipAddress,
			int portClient, String clientVersion, boolean isConversion,
			boolean searchWSByName)
			throws RemoteException, InvalidSysUserException,
			SysUserAlreadyLoggedInException, SysUserLockedOutException,
			ChangePasswordException, InvalidVersionException,
			ServerArchipelException, SysAdminException
	{
		return login(sysUserName, password, onlySysAdmin, HostName, ipAddress,
				portClient, clientVersion, isConversion, searchWSByName, false);
	}
	
	public synchronized UserSession login(String sysUserName, String password,
			boolean onlySysAdmin, String HostName, String ipAddress,
			int portClient, String clientVersion, boolean isConversion,
			boolean searchWSByName, boolean isAutoLogin)
			throws RemoteException, InvalidSysUserException,
			SysUserAlreadyLoggedInException, SysUserLockedOutException,
			ChangePasswordException, InvalidVersionException,
			ServerArchipelException, SysAdminException
	{
		return login(sysUserName, password, onlySysAdmin, HostName, ipAddress,
				portClient, clientVersion, isConversion, searchWSByName, isAutoLogin, false);
	}
	
	public synchronized UserSession login(String sysUserName, String password,
			boolean onlySysAdmin, String HostName, String ipAddress,
			int portClient, String clientVersion, boolean isConversion,
			boolean searchWSByName, boolean isAutoLogin, boolean checkChangePassword)
			throws RemoteException, InvalidSysUserException,
			SysUserAlreadyLoggedInException, SysUserLockedOutException,
			ChangePasswordException, InvalidVersionException,
			ServerArchipelException, SysAdminException
	{
		return login(sysUserName, password, onlySysAdmin, HostName, ipAddress,
				portClient, clientVersion, isConversion, searchWSByName, 
				isAutoLogin, checkChangePassword, false);
	}
	
	public synchronized UserSession login(String sysUserName, String password,
			boolean onlySysAdmin, String HostName, String ipAddress,
			int portClient, String clientVersion, boolean isConversion,
			boolean searchWSByName, boolean isAutoLogin, boolean checkChangePassword, boolean touchScreen)
			throws RemoteException, InvalidSysUserException,
			SysUserAlreadyLoggedInException, SysUserLockedOutException,
			ChangePasswordException, InvalidVersionException,
			ServerArchipelException, SysAdminException
	{
		return login(sysUserName, password, onlySysAdmin, HostName, ipAddress,
				portClient, clientVersion, isConversion, searchWSByName, 
				isAutoLogin, checkChangePassword, touchScreen, -1, false);
	}
	
	/*
	 * Checks the user, password, workstation, plant settings and license limits,
	 * then creates a new session or reuses an existing one on reconnect.
	 */
	public synchronized UserSession login(String sysUserName, String password,
			boolean onlySysAdmin, String HostName, String ipAddress,
			int portClient, String clientVersion, boolean isConversion,
			boolean searchWSByName, boolean isAutoLogin, boolean checkChangePassword, boolean touchScreen, long loginPlantId, boolean isReconnect) 
		throws RemoteException, InvalidSysUserException,
			SysUserAlreadyLoggedInException, SysUserLockedOutException,
			ChangePasswordException, InvalidVersionException,
			ServerArchipelException, SysAdminException, ServerShutDownException
	{
		doCheck();
		
		Transaction trans = null;
		SysUserProfile sysUserProfile = null;
		Session session = null;
		try {
			trans = TransactionManager.getInstance().getServerTransaction();
			boolean isAbsAdmUser;
			
			sysUserProfile = pdSYSUser.findSysUser(trans, sysUserName);
			isAbsAdmUser = (sysUserProfile != null && sysUserProfile.getName().equals("ABSADM"));
			
			Workstation ws = null;
			try {
				ws = (Workstation) pdWorkstation.getWorkstation(trans, HostName, searchWSByName, true);
				pdPlant.loadInfo(trans, ws.getBusinessUnit().getPlant());
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog("Unable to retrieve workstation code: " + HostName);
			}
			if ( ws == null && checkChangePassword && loginPlantId <= 0)
				throw new InvalidWorkstationException();
			
			Plant firstPlant = null;
			if (loginPlantId > 0){
				firstPlant = new Plant(loginPlantId);
				pdPlant.loadInfo(trans, firstPlant);
			} else if (ws != null) {
				firstPlant = ws.getBusinessUnit().getPlant();
			} else {
				firstPlant = pdPlant.getFirstPlantForSystemUser(trans, sysUserProfile.getID());
			}
			
			if (!isReconnect && serverShutDownTime != null)
				throw new ServerShutDownException(res.getString("msgServerShutDown"), res.getString("msgServerShutDownDetails"));
			
			if (!isAbsAdmUser) {
				if(sysUserProfile.isLockedOut())
					{
					int maxInvalidRetries = AppServer.getInstance().getIntSettingValue(firstPlant, "MAXINVALIDPASSWRETRIES") ;
					String strMessage = res.getString("msgUserLockedOut") + " " + res.getString("msgContactSystemAdministrator");
					String pattern = res.getString("msgReasonUserLockedOut");
					MessageFormat messageForm = new MessageFormat("");

					messageForm.applyPattern(pattern);
					String strOriginalMessage = messageForm.format(
							new String[] {
									String.valueOf(maxInvalidRetries),
							}) +
							"\r\n" + res.getString("msgContactSystemAdministrator");

					throw new SysUserLockedOutException(strMessage, strOriginalMessage);	
					}
					
				
			}
			
			if (isAutoLogin) {
				boolean isAutoLoginAllowed = AppServer.getInstance().getBooleanSettingValue(ws.getBusinessUnit().getPlant(), "ALLOWAUTOLOGIN");
				if (!isAutoLoginAllowed || isAbsAdmUser)
					throw new InvalidSysUserException("Automatic login not allowed!");
				
				if (sysUserProfile.getPassword() != null)
				{
	  				invalidLogin(trans, firstPlant, sysUserProfile);
					throw new InvalidSysUserException("");	
				}
					
				
				if (sysUserProfile.isChangePasswordNexLogin())
					throw new ChangePasswordException(7);
			} else {
				try {
					if (!touchScreen)
						sysUserProfile = pdSYSUser.findSysUser(trans, sysUserName, ABSCripto.decryptPassword(password));
					else {
						String pwInput = ABSCripto.decryptPassword(password);
						if (pwInput != null) pwInput = pwInput.toUpperCase();
						else pwInput = "";
						
						String pwDB = sysUserProfile.getPassword();
						if (pwDB != null) pwDB = pwDB.toUpperCase();
						else pwDB = "";
						
						if (!pwInput.equals(pwDB))
							throw new InvalidSysUserException();
					}
						
					
				} catch (InvalidSysUserException iue) {
					invalidLogin(trans, firstPlant, sysUserName);
					throw iue;
					
				}
			}
			
			if (onlySysAdmin && !sysUserProfile.isSysadmin())
				throw new SysAdminException(res.getString("msgUser_is_not_system"));
			if (!isAbsAdmUser && !sysUserProfile.isActive())
				throw new InactiveSysUserException(res.getString("msgUser_is_not_active_"));
			
			//now check for user already logged in
			if (!isAbsAdmUser) {
				int multipleLoginSysSetting = AppServer.getInstance().getIntSettingValue(firstPlant, "MULTIPLELOGINALLOWED") ;
				
				boolean shouldCheckMultipleLogins = (multipleLoginSysSetting == 1);
				if (multipleLoginSysSetting == 2)
					shouldCheckMultipleLogins = !sysUserProfile.getUserGroup().isMultipleLoginAllowed();
				
				if (shouldCheckMultipleLogins && sysUserProfile.getLoggedIn() > 0)
				{
					Workstation newWorkstation = null;
					if (sysUserProfile.getLastLoginWorkStation() != null)
					{newWorkstation = new Workstation(sysUserProfile.getLastLoginWorkStation().getID());
					pdWorkstation.loadInfo(trans, newWorkstation);
					}
					if (sysUserProfile.getLastLoginWorkStation() != null &&
							(ws == null ||  
							 sysUserProfile.getLastLoginWorkStation().getID() != ws.getID()))
						throw new SysUserAlreadyLoggedInException(newWorkstation == null ? null : newWorkstation.getCode());
					else if (sysUserProfile.getLastLoginWorkStation() != null && 
                             ws != null && 
                             sysUserProfile.getLastLoginWorkStation().getID() == ws.getID()){
						//same workstation: allowed only when reconnecting to an existing session
						//from the same address and port
						boolean reconnect = false;
						for (Iterator<Session> it = allSessions.iterator(); it.hasNext();) {
							Session session2 = it.next();
							if (session2.getWorkstation() == null) continue;
							if (session2.getSysUserProfile().getID() == sysUserProfile.getID() &&
	                               session2.getWorkstation().getID() == ws.getID() &&
	                               session2.getIPAddress().equals(ipAddress) &&
	                               session2.getPortClient() == portClient)
							{
	                            if (isReconnect) {
	                            	log.info("Session reconnect. Session already exists for system user/workstation " + session2.toString());
	                            	reconnect = true;
	                            	break;
	                            }
							}
						}
						if (!reconnect){
							throw new SysUserAlreadyLoggedInException(newWorkstation == null ? null : newWorkstation.getCode());
						}
						
					}
				}
			}
			if (!isAbsAdmUser && checkChangePassword){
				if (sysUserProfile.isChangePasswordNexLogin())
					throw new ChangePasswordException(7);
				
				if (sysUserProfile.getPasswordExpires() > 0){
					java.sql.Date d1;
					
					if (sysUserProfile.getPasswordChangeTimeStamp() == null)
						d1 = ABSUtil.getABSMinDate(); //to indicate that user has never changed the password
					else
						d1 = new java.sql.Date(sysUserProfile.getPasswordChangeTimeStamp().getTime());
					
					java.sql.Date expirationDate = ABSUtil.getDatePlusDays(d1, sysUserProfile.getPasswordExpires());
					java.sql.Date currentDate = new java.sql.Date(Calendar.getInstance().getTimeInMillis());
					
					if (ABSUtil.compareSQLDates(currentDate, expirationDate) >= 0)
						throw new ChangePasswordException(8);
					
					//Check situation when the password is about to expire
					int sysSettingPwdExpirDateWarning = AppServer.getInstance().getIntSettingValue(firstPlant, "WARNPERIODPASSWEXPIRATION");
					java.sql.Date warningDate = ABSUtil.getDatePlusDays(expirationDate, (-1) * sysSettingPwdExpirDateWarning);
					if (ABSUtil.compareSQLDates(currentDate, warningDate) >= 0)
					{
						ChangePasswordException cpe = new ChangePasswordException(1);
						int days = ABSUtil.getDaysBetween(currentDate, expirationDate) + 1;
						if (days < 0) days = -1 * days;
						cpe.setNumberOfExpirationDays(days);
						throw cpe;
					}
				}
			}
			sysUserProfile.setSingleTaskSysUser(sysUserProfile.getUserGroup().isSingleTask());

			//reuse the matching session on reconnect, otherwise drop every matching session
			for (Iterator<Session> it = allSessions.iterator(); it.hasNext();) {
				Session session2 = it.next();
				if (session2.getWorkstation() == null || ws == null) continue;
				if (session2.getSysUserProfile().getID() == sysUserProfile.getID() &&
                       session2.getWorkstation().getID() == ws.getID() &&
                       session2.getIPAddress().equals(ipAddress) &&
                       session2.getPortClient() == portClient)
				{
                    if (isReconnect) {
                    	session2.setReused(true);
                    	session2.setLogout(false);
                    	session2.updateTimer();
                    	if (serverLogLevel == 1) ExceptionHandlerServer.displayTimeAndMemory(false, "USER REUSED--> ");
                    	serverManager.addUserMsgReused(sysUserName, session2.getObjectID());
                    	return session2.toUserSession();
                    } else {
                    	logout(session2, false);
                    	sysUserProfile.setLoggedIn(sysUserProfile.getLoggedIn() - 1);
                    	it.remove();
                    }
				}
			}
			if (!isAbsAdmUser){
				cleanUpSessions();
				if (!ServerMgr.isLicenseCummulative())
				{
					//checks for max connections
					long activeConnections = getActiveConnectionsCount(); 
					long activeConnectionsFull = getConnectionsFullCount();
					if (!sysUserProfile.getSingleTaskSysUser() && 
							(activeConnectionsFull == serverManager.getMaxConnectionsFull()))
						throw new LicenseException(res.getString("msgCannot_log_on_at_this"));
					if (activeConnections == serverManager.getMaxActiveConnectionsCount())
						throw new LicenseException(res.getString("msgCannot_log_on_at_this1"));
	
					
					//update max connections used and timestamp
					pdPeakUsers.updateTotalPeakUsers(trans);
				}					
			} else {
				for (Iterator<Session> it = allSessions.iterator(); it.hasNext();) {
					Session session2 = it.next();
					if (session2.getSysUserProfile().getName().equals(sysUserProfile.getName()))
						throw new ServerArchipelException("ABSADM user is already connected! You are not allowed to login.", "");
				}
			}
			//update last login info

			Timestamp lastLoginTimestamp = new Timestamp(System.currentTimeMillis());
			sysUserProfile.setLastLoginTimeStamp(lastLoginTimestamp);

			if (ws != null) sysUserProfile.setLastLoginWorkStation(new Workstation(ws.getID()));
			sysUserProfile.setLastLoginAppServer(new ApplicationServer(registeredDBObject.getID()));
			sysUserProfile.setLoggedIn((byte) (sysUserProfile.getLoggedIn() + 1));

			clearInvalidLoginCounter(sysUserProfile.getID());			

			long updatedBySystemUserID = sysUserProfile.getUpdatedBySystemUserID();
			Timestamp previousTimestamp = sysUserProfile.getTimestamp();
			pdSYSUser.store(trans, sysUserProfile);
			pdSYSUser.updateSystemUserAndTimestamp(trans, sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
			
			//store session here
			long sessionID = generateSessionID();
			session = new Session(sessionID, sysUserProfile, isConversion, ws, ipAddress, portClient);
			session.setSingleTaskSysUser(sysUserProfile.getSingleTaskSysUser());
			
			//checks for ABS expiration date
			Calendar expireDate = Calendar.getInstance();
			expireDate.clear();
			expireDate.setTime(ServerMgr.getInstance().getExpireDate());
			expireDate.add(Calendar.DAY_OF_YEAR, 1);//add one day to current expire date
			Calendar today = Calendar.getInstance();
			session.setExpired(today.after(expireDate));
			
			
			allSessions.add(session);
			log.info("Session LOGIN. " + session.toString());
			
			String stationName = "";
			if (ws != null) stationName = ws.getDescription();
			if (serverLogLevel == 1) ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED IN--> ");
			
			serverManager.addUser(sysUserName, sessionID, session.getSessionUUID(), 
					sysUserProfile.getSingleTaskSysUser(), 
					stationName);
			
			session.setWorkstation(ws);
			
			//update workstation last used info
			if (session.getWorkstation() != null)
			{
				pdWorkstation.updateDateLastUsed(trans, session.getWorkstation().getID());
				if (session.getWorkstation().getTimezone() == null) {//take the timezone from the workstation's plant
					pdPlant.loadInfo(trans, session.getWorkstation().getPlant());
					pdWorkstation.updateColumn(trans, "WORKSTATION", "TIMEZONE", session.getWorkstation().getID(), session.getWorkstation().getPlant().getTimezone());
				}
			}
			if (!isAbsAdmUser && ServerMgr.isLicenseCummulative())
			{
				int licenseCheck = 0;
				try {
					licenseCheck = pdPeakUsers.checkLogin(trans, sysUserProfile.getSingleTaskSysUser());
				} catch (NoDataFoundException ex) {
					//no peak user data: store the licenses again and retry
					trans.rollback();
					ServerMgr.getInstance().storeLicenses(trans);
					
					licenseCheck = pdPeakUsers.checkLogin(trans, sysUserProfile.getSingleTaskSysUser());
				}
				

				switch (licenseCheck){
				case -1:
					throw new LicenseException(res.getString("msgCannot_log_on_at_this"));
				case -2:
					throw new LicenseException(res.getString("msgCannot_log_on_at_this1"));
				case -3:
					throw new LicenseException(res.getString("msgCannot_log_on_at_this2"));
				default:
					break;
				}

			}

			unblockOtherUsedObjects(session);
			
			//Commit here all database updates from this transaction
			
			trans.commit();
			return session.toUserSession();

		} catch (Exception ex) {
			if (session != null)
			{
				trans.rollback();
				allSessions.remove(session);
				logout(session);
			}
			
			ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
			return null;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	private HashMap<Long, Integer> invalidLoginCounter;
	private final ReentrantReadWriteLock invalidLoginCounterLock = new ReentrantReadWriteLock(); 
	
    private void clearInvalidLoginCounter(long sysUserID) {
    	Long key = sysUserID;
    	try {
    		invalidLoginCounterLock.writeLock().lock();
    		if (invalidLoginCounter != null) {
        		invalidLoginCounter.remove(key);
        	}
    	} finally {
    		invalidLoginCounterLock.writeLock().unlock();
    	}
    	

	}

}
