package obvatia.bl.session;

import obvatia.bl.HelperService;
import obvatia.bl.IABSServer;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.InvalidWebServiceWorkstationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSCripto;
import obvatia.util.ABSUtil;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge,IAppServerMgr {
    private static final Logger log = Logger.getLogger(AppServer.class);

    private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<Session>());
    private transient List<Session> allMobileUserSessions = Collections.synchronizedList(new ArrayList<Session>());
       
    private static transient Session serverSession = null;
    private IABSServer serverManager;

    private transient IPDBusinessUnit pdBusinessUnit;
    private transient IPDPlant pdPlant;
    private transient IPDSysUserProfile pdSYSUser;
    private transient IPDMobileDevice pdMobileDevice;
    private transient IPDWorkstation pdWorkstation;
    private static int serverLogLevel = 0;
    
    private HashMap<Long, Integer> invalidLoginCounter; // SysUser ID - # LoginFailure
    private final ReentrantReadWriteLock invalidLoginCounterLock = new ReentrantReadWriteLock();

    /**
     * Failed-login counts are kept in memory only, keyed by system user ID, so they start again
     * from zero when the server restarts. The method is synchronized and also takes the write
     * lock. The map is created lazily on the first failure.
     */
    private synchronized void incrementInvalidLoginCounter(long sysUserID) {

        Long key = sysUserID;
        try {
            invalidLoginCounterLock.writeLock().lock();
            if (invalidLoginCounter == null) {
                invalidLoginCounter = new HashMap<>();
            }

            Integer actualCounter = invalidLoginCounter.get(key);
            if (actualCounter == null) {
                actualCounter = 1;
                invalidLoginCounter.put(key, actualCounter);
            } else {
                actualCounter++;
                invalidLoginCounter.put(key, actualCounter);
            }
        } finally {
            invalidLoginCounterLock.writeLock().unlock();
        }
    }

    /**
     * Returns 0 for a user with no recorded failures, including when the map has not been created
     * yet. It takes the read lock in addition to the method monitor.
     */
    private synchronized int getInvalidLoginCounter(long sysUserID) {
        Long key = sysUserID;
        Integer actualCounter = null;
        try {
            invalidLoginCounterLock.readLock().lock();
            if (invalidLoginCounter != null) {
                actualCounter = invalidLoginCounter.get(key);
            }
        } finally {
            invalidLoginCounterLock.readLock().unlock();
        }
        if (actualCounter == null) {
            actualCounter = 0;
        }
        return actualCounter;
    }

    /**
     * Looks up the user by name only, because the password check has already failed. An unknown
     * name is ignored. Any error here is only logged, so the caller always goes on to rethrow its
     * own exception.
     */
    private void invalidLogin(Transaction trans, Plant plantForSystemSetting, String userName) throws ServerArchipelException {
        try {
            //retrieve user and store increment Invalid Login in count
            SysUserProfile sysUserProfile = pdSYSUser.findSysUser(trans, userName);
            if (sysUserProfile == null) {
                return;
            }
            invalidLogin(trans, plantForSystemSetting, sysUserProfile);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    /**
     * Records one failed login and may lock the user out. The user named ABSADM is never counted
     * or locked out, and a null profile does nothing. Every path that gets past those checks
     * stores the profile, restores its updated-by user and previous timestamp, and commits the
     * given transaction.
     */
    private void invalidLogin(Transaction trans, Plant plantForSystemSetting, SysUserProfile sysUserProfile) throws ServerArchipelException {
        //count invalid and possibly lock out
        boolean isAbsAdmUser = sysUserProfile != null && sysUserProfile.getName() != null && sysUserProfile.getName().equals("ABSADM");
        if (sysUserProfile == null || isAbsAdmUser) {
            return;
        }
        sysUserProfile.setLastIncorrectLoginTimeStamp(new Timestamp(System.currentTimeMillis()));
        long updatedBySystemUserID = sysUserProfile.getUpdatedBySystemUserID();
        Timestamp previousTimestamp = sysUserProfile.getTimestamp();
        // With no plant there is no retry setting to read, so only the time of the incorrect login
        // is saved. Neither the persisted counter nor the in-memory counter changes.
        if (plantForSystemSetting == null) {
            pdSYSUser.store(trans, sysUserProfile);
            pdSYSUser.updateSystemUserAndTimestamp(trans, sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
            trans.commit();
            return;
        }

        int maxInvalidRetries = AppServer.getInstance().getIntSettingValue(plantForSystemSetting, "MAXINVALIDPASSWRETRIES");
        // The persisted counter of incorrect logins since the last password change rises on every
        // counted failure, even when lockout is disabled.
        sysUserProfile.setIncorrectLoginsSincePwChange((short) (sysUserProfile.getIncorrectLoginsSincePwChange() + 1));

        // A setting of 0 turns lockout off. The failure is still persisted, but the in-memory
        // counter is left untouched.
        if (maxInvalidRetries == 0) {
            pdSYSUser.store(trans, sysUserProfile);
            pdSYSUser.updateSystemUserAndTimestamp(trans, sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
            trans.commit();
            return;
        }

        // For example, with MAXINVALIDPASSWRETRIES set to 3, the third counted failure locks the
        // user and resets the in-memory count to 0. The next failure after that starts again from
        // 1.
        incrementInvalidLoginCounter(sysUserProfile.getID());
        if (getInvalidLoginCounter(sysUserProfile.getID()) >= maxInvalidRetries) {
            sysUserProfile.setLockedOut(true);
            clearInvalidLoginCounter(sysUserProfile.getID());
        }
        pdSYSUser.store(trans, sysUserProfile);
        pdSYSUser.updateSystemUserAndTimestamp(trans, sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
        trans.commit();
    }
    

    @Override
    public synchronized UserSession loginMobileUser(String appVersion, String mobileUser, String password,
            String plantCode, String mobileDeviceCode) throws RemoteException, InvalidSysUserException,
            SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException, InvalidVersionException,
            ServerArchipelException, SysAdminException, WebServicesException, Exception {

		 String userName =  mobileUser;
		 String passwordDecrypted = ABSCripto.decryptPassword(password);

        doCheck();
        Transaction trans = null;
        Session session = null;
        long plantId = -1;
        long mobileDeviceID = -1;
        try {
            if (appVersion != null && !appVersion.equals("")) {
                // This is a plain string comparison, not a numeric one. For example, "0.99" is
                // rejected with code 998 and "1.10" is accepted. A null or empty version skips the
                // check.
                if(appVersion.compareToIgnoreCase("1.00") < 0) {
                    throw new WebServicesException("998");
                }
            }

            // The checks run in a fixed order, and each failure maps to its own code: 001 for
            // missing credentials, 002 for an unknown plant, 003 for a device not found in that
            // plant, and 004 for a device with no employee. Reordering them changes which code a
            // client sees.
            if (mobileUser == null || mobileUser.equals("") || password == null || password.equals("")) {
                throw new WebServicesException("ERR_LOGIN_001");
            }

            trans = TransactionManager.getInstance().getServerTransaction();

            SysUserProfile sysUserProfile = pdSYSUser.findSysUser(trans, userName);
            //Controllo plant code
            try {
                plantId = HelperService.getIDByCode(trans, "PLANT", "CODE", "PLANT_ID", plantCode);
            } catch (ExhaustedResultSetException exh) {
                throw new WebServicesException("ERR_LOGIN_002");
            }

            //Controllo mobile device code
            try {
                mobileDeviceID = HelperService.getIDByCode(trans, "MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", plantId, "CODE", mobileDeviceCode);
            } catch (ExhaustedResultSetException exh) {
                throw new WebServicesException("ERR_LOGIN_003");
            }

            MobileDevice mobileDevice = new MobileDevice(mobileDeviceID);
            pdMobileDevice.loadInfo(trans, mobileDevice);

            // Controlla che ci sia un dipendente associato al device
            try {
                HelperService.getIDByCode(trans, "EMPLOYEE", "EMPLOYEE_ID", "PLANT_ID", plantId, "MOBILEDEVICE_ID", mobileDeviceID);
            } catch (ExhaustedResultSetException exh) {
                throw new WebServicesException("ERR_LOGIN_004");
            }

            try {
                // The password is checked only after the plant and device are resolved. That way a
                // failed attempt is counted against the device's plant and its retry setting.
                sysUserProfile = pdSYSUser.findSysUser(trans, userName, passwordDecrypted);
            } catch (InvalidSysUserException iue) {
                invalidLogin(trans, mobileDevice.getPlant(), userName);
                throw iue;
            }

            // If the same user already has a session on the same device, that session is returned
            // as-is. No new session is created, and the transaction is not committed.
            for (Session session2 : allMobileUserSessions) {
                MobileUserSession mbSession = (MobileUserSession) session2;
                if (mbSession.getMobileDevice() == null || mobileDevice == null) {
                    continue;
                }
                if (mbSession.getSysUserProfile().getID() == sysUserProfile.getID() && mbSession.getMobileDevice().getID() == mobileDevice.getID()) {
                    return mbSession.toUserSession();
                }
            }

            long sessionID = generateSessionID();
            session = new MobileUserSession(sessionID, sysUserProfile, mobileDevice);

            // Falls back to the device's business unit if it has one. Otherwise it uses the first
            // business unit of the plant.
            if (session.toUserSession().getBusinessUnit() == null) {
                if (mobileDevice.getBusinessUnit() != null) {
                    pdBusinessUnit.loadInfo(trans, mobileDevice.getBusinessUnit());
                }
                session.setBusinessUnit(mobileDevice.getBusinessUnit() != null ? mobileDevice.getBusinessUnit()
                        : pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantId));
            }

            // The session is registered before the server manager is told and before the commit.
            // If a checked exception is thrown after this point, the catch block removes it again.
            allMobileUserSessions.add(session);

            String stationName = "";

            if (mobileDevice != null) {
                stationName = mobileDevice.getDescription();
            }

            if (serverLogLevel == 1) {
                ExceptionHandlerServer.displayTimeAndMemory(false, "MOBILE USER LOGGED IN--> ");
            }
            serverManager.addUser(userName, sessionID, session.getSessionUUID(),
                    sysUserProfile.getSingleTaskSysUser(), stationName);

            trans.commit();

            return session.toUserSession();

        } catch (RuntimeException re) {
            throw re;
        } catch (Exception ex) {
            if (session != null) {
                allMobileUserSessions.remove(session);
                // By this point the session has already been removed from the list, so this call
                // finds nothing to log out.
                logoutMobileUser(session.getSessionUUID());
            }

            throw ex;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    @Override
    public synchronized UserSession loginWebMobileUser(String mobileUser, String password, String stationNo)
            throws RemoteException, InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException,
            ChangePasswordException, InvalidVersionException, ServerArchipelException, SysAdminException,
            WebServicesException, Exception {

        String userName = mobileUser;
        // Unlike loginMobileUser, the password is used exactly as received, with no decryption.
        String passwordDecrypted = password;

        doCheck();
        Transaction trans = null;
        Session session = null;
        try {

            trans = TransactionManager.getInstance().getServerTransaction();
            SysUserProfile sysUserProfile = pdSYSUser.findSysUser(trans, userName);

            Workstation ws = null;
            try {
                sysUserProfile = pdSYSUser.findSysUser(trans, userName, passwordDecrypted);
            } catch (InvalidSysUserException iue) {
                ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
                // A null plant means the failure only stamps the time of the incorrect login. No
                // retry count applies, and no lockout can happen on this path.
                invalidLogin(trans, null, userName);
                throw iue;
            }
            try {
                // Any failure to load the workstation or its plant is reported as
                // InvalidWebServiceWorkstationException, and the original cause is only written to
                // the log.
                ws = (Workstation) pdWorkstation.getWorkstation(trans, stationNo, false, true);
                pdPlant.loadInfo(trans, ws.getBusinessUnit().getPlant());
            } catch (Exception e) {
                ExceptionHandlerServer.addToLog("Unable to retrieve workstation code: " + stationNo);
                throw new InvalidWebServiceWorkstationException();
            }

            long sessionID = generateSessionID();
            // Web sessions have no mobile device. The business unit and workstation come from the
            // workstation instead.
            session = new MobileUserSession(sessionID, sysUserProfile, null);
            session.setBusinessUnit(ws.getBusinessUnit());
            session.setWorkstation(ws);

            allMobileUserSessions.add(session);
            log.info("Session loginWebMobileUser. " + session.toString());

            String stationName = "";

            if (ws != null) {
                stationName = ws.getDescription();
            }

            if (serverLogLevel == 1) {
                ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED IN--> ");
            }
            serverManager.addUser(userName, sessionID, session.getSessionUUID(),
                    sysUserProfile.getSingleTaskSysUser(), stationName);

            trans.commit();
            return session.toUserSession();

        } catch (Exception ex) {
            if (session != null) {
                log.info("Session logoutWebMobileUser. " + session.toString());
                allMobileUserSessions.remove(session);
                logoutMobileUser(session.getSessionUUID());
            }
            // This message is logged for every checked or runtime failure, in addition to the one
            // logged for a wrong password.
            ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
            throw ex;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    @Override
    public synchronized UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, String clientVersion, boolean isConversion) throws RemoteException,
            InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, InvalidVersionException,
            ServerArchipelException, SysAdminException {
        // Delegates with the extra flag set to false.
        return login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, false);
    }

    @Override
    public synchronized void logout(long sessionID) {

        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session sessionNext = it.next();
            // Only the first match is logged out. Returning right away also avoids going on
            // iterating a list that removeSessionAndLogout has just changed.
            if (sessionNext.getObjectID() == sessionID) {
                removeSessionAndLogout(sessionNext);
                return;
            }
        }

    }

    @Override
    public synchronized void logout(String sessionUUID) {
        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session sessionNext = it.next();
            if (((Session) sessionNext).getSessionUUID().equals(sessionUUID)) {
                removeSessionAndLogout(sessionNext);
                return;
            }
        }
    }

    private void removeSessionAndLogout(Session sessionNext) {
        log.info("Session logout " + sessionNext.toString());
        // The session is removed from the list before the logout work runs. If logout fails
        // partway, the session is still gone from allSessions.
        allSessions.remove(sessionNext);
        logout(sessionNext);
    }

    private void updateSystemUserOnLogOut(long sysUserID) {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            pdSYSUser.updateUserForLogOut(trans, sysUserID);
            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    private void logout(Session session) {
        logout(session, true);
    }

    /**
     * All errors are only logged, so a logout never fails for the caller. endNestedSession always
     * runs to balance startNestedSession.
     */
    private void logout(Session session, boolean writeInLog) {
        try {
            startNestedSession(session);
            updateSystemUserOnLogOut(session.getSysUserProfile().getID());

            // Sessions with object ID 10001 are never removed from the server manager.
            if (session.getObjectID() != 10001L) {
                serverManager.removeUser(session.getObjectID(), session.getSessionUUID(), writeInLog);
            }
            if (writeInLog && serverLogLevel == 1) {
                ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED OUT-> ");
            }

            session.setLogout(true);
            // The stored user counts are refreshed only under a cumulative license. They are taken
            // after this session is marked as logged out.
            if (ServerMgr.isLicenseCummulative()) {
                storeUsers(getConnectionsSingleCount(), getConnectionsFullCount());
            }

            unblockOtherUsedObjects(session);

            session.releaseUsedObjects();
            session.emptyCache();
            session = null;

            ABSUtil._runGC();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Logout session");
        } finally {
            endNestedSession();
        }
    }

    public void logoutMobileUser(String sessionUUID) {
        try {
            // Removing from the list inside the for-each loop is only workable because the method
            // returns immediately afterwards. Continuing the loop after a removal would hit a
            // ConcurrentModificationException. An unknown UUID does nothing.
            for (Session session2 : allMobileUserSessions) {
                MobileUserSession mbSession = (MobileUserSession) session2;
                if (mbSession.getSessionUUID().equals(sessionUUID)) {
                    allMobileUserSessions.remove(mbSession);
                    updateSystemUserOnLogOut(mbSession.getSysUserProfile().getID());
                    serverManager.removeUser(mbSession.getObjectID(), mbSession.getSessionUUID(), true);
                    ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED OUT-> ");
                    mbSession = null;
                    return;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Logout mobile user session");
        }
    }

    public void logoutMobileUser(long sessionObjectID) {
        try {
            // Same pattern as the UUID variant. It returns right after removing the session, and
            // an unknown ID does nothing.
            for (Session session2 : allMobileUserSessions) {
                MobileUserSession mbSession = (MobileUserSession) session2;
                if (mbSession.getObjectID() == sessionObjectID) {
                    allMobileUserSessions.remove(mbSession);
                    updateSystemUserOnLogOut(mbSession.getSysUserProfile().getID());
                    serverManager.removeUser(mbSession.getObjectID(), mbSession.getSessionUUID(), true);
                    ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED OUT-> ");
                    mbSession = null;
                    return;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Logout mobile user session");
        }
    }

    /**
     * Releases the work orders held at the session's workstation, if it has one. Failures are
     * handled without stopping the packing-note unregistration.
     */
    private void unblockOtherUsedObjects(Session session) throws ServerArchipelException {
        if (session.getWorkstation() != null) {
            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getServerTransaction();
                pdWorkstation.unblockAllWOinProcessAtWorkstation(trans, session.getWorkstation().getID());
                trans.commit();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
            } finally {
                if (trans != null) {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }
            }
        }

        unregisterPackingNoteLinePerSession(session);
    }

    public void setStationName(long sessionID, String stationNumber) throws ServerArchipelException {
        doCheck();

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            Workstation ws = null;

            try {
                ws = (Workstation) pdWorkstation.getWorkstation(trans, stationNumber);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
            }

            // If the workstation cannot be loaded, nothing changes, not even the server manager
            // entry.
            if (ws == null) {
                return;
            }

            Session session = null;
            Iterator it = allSessions.iterator();

            while (it.hasNext()) {
                Session next = (Session) it.next();
                if (next.getObjectID() == sessionID) {
                    session = next;
                    session.setWorkstation(ws);
                    log.info("Session workstation changed. " + session.toString());
                    break;
                }
            }
            // If no session has this ID, nothing is committed, but the server manager is still
            // updated with the new station number.
            if (session != null) {
                pdWorkstation.updateDateLastUsed(trans, session.getWorkstation().getID());
                trans.commit();
            }
            serverManager.updateUser(sessionID, stationNumber);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }
    
    public void showSessionsToUI() {
        Iterator it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = (Session) it.next();
            
            // The server's own session is not shown. serverSession must already be set before this
            // method is called.
            if (session.getObjectID() == serverSession.getObjectID()) {
                continue;
            }
            SysUserProfile sup = session.getSysUserProfile();
            serverManager.addUser(sup.getName(), session.getObjectID(), session.getSessionUUID(), sup.getSingleTaskSysUser(), session.getWorkstationCode());
        }
    }
}
