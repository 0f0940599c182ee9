package obvatia.bl.session;
import obvatia.bl.IABSServer;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantService;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.AbsLogProcessJobLineSingleton;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IApplicationServer;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.loadbalancer.ISlaveAppServer;
import obvatia.loadbalancer.LoadBalancerMaster;
import obvatia.loadbalancer.LoadBalancerSlave;
import obvatia.loadbalancer.UpdateFailoverProcesses;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge,
        IAppServerMgr {
    private static final Logger log = Logger.getLogger(AppServer.class);

    private transient PlantService plantService;

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res"); //$NON-NLS-1$
    private static AppServer appServer = null;

    private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<>());
    private transient List<Session> allMobileUserSessions = Collections.synchronizedList(new ArrayList<>());

    private static transient Session serverSession = null;

    private ApplicationServer registeredDBObject;

    private transient Timer timerServer = null;
    private transient TaskUpdateServerCache timerUpdateServerCache = null;
    private transient TaskUpdateServerShutDownTime timerUpdateServerShutDownTime = null;
    private transient TaskCleanUpReportParam timerCleanUpReportParam = null;
    private transient TaskUpdateDatabaseLoggingInfo timerUpdateDatabaseLoggingInfo = null;
    private transient HashMap<Long, ScheduledProcess> scheduledProcesses = null;

    private IABSServer serverManager;

    private transient ISlaveAppServer loadBalancer;

    private long previousMasterApplicationServerId;

    private transient UpdateFailoverProcesses updateFailoverProcesses;

    private Timestamp serverShutDownTime = null;

    private final transient Object flagSynchronizedScheduledProcesses = new Object();

    private transient IPDApplicationServer pdApplicationServer;

    private transient IPDLanguage pdLanguage;

    private transient IPDPlant pdPlant;
    private transient IPDSysUserProfile pdSYSUser;

    private transient IPDProductListPerCustomer pdProductListPerCustomer;

    private transient Transaction transactionForDBLogging;

    /**
     * RENEWABLE REPORT PARAM - Checks every day at 1am if deletion is needed
     */
    private class TaskCleanUpReportParam extends TimerTask {
        public void run() {
            Transaction trans = null;
            try {
                startSession(serverSession);

                trans = TransactionManager.getInstance().getServerTransaction();
                pdReportParam.cleanUpReportParam(trans);
                trans.commit();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, null);
            } finally {
                if (trans != null)
                    TransactionManager.getInstance().releaseTransaction(trans);

                endSession();
            }
        }
    }

    private class TaskUpdateServerShutDownTime extends TimerTask {
        public void run() {
            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getServerTransaction();
                serverShutDownTime = pdAppServerCluster.getClusterShutDownTimeForServer(trans,
                        registeredDBObject.getID());
                if (serverShutDownTime != null && loadBalancer != null) {
                    loadBalancer.stopService();
                    loadBalancer = null;
                }
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            } finally {
                if (trans != null) {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }
            }
        }
    }

    // Check every 5 min for change the logging settings
    private class TaskUpdateDatabaseLoggingInfo extends TimerTask {
        public void run() {
            try {
                startSession(serverSession);
                updateDBLoggingSettings();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, null);
            } finally {
                endSession();
            }
        }
    }

    private void stopLoadBalancer() {
        if (isNewSchedulingMechanism()) {
            if (loadBalancer != null) {
                loadBalancer.killAllRunningProcesses();
                loadBalancer.stopService();
                loadBalancer = null;
            }
            if (updateFailoverProcesses != null) {
                updateFailoverProcesses.setLoadBalancer(null);
            }
            previousMasterApplicationServerId = -1;
        }
    }

    private void refreshLoadBalancerService() {
        if (isNewSchedulingMechanism()) {
            long clusterId = getAppServerClusterId();
            if (clusterId > 0) {
                if (loadBalancer != null) {
                    if (loadBalancer.getAppServerClusterId() != clusterId) {
                        stopLoadBalancer();
                        reStartLoadBalancerService(true);
                    }
                } else {
                    reStartLoadBalancerService(true);
                }
            } else {
                stopLoadBalancer();
            }
        }
    }

    public void reStartLoadBalancerService(boolean asSlave) {
        if (isNewSchedulingMechanism()) {

            getServerShutDownTime();

            if (serverShutDownTime != null)
                return;

            refreshAppicationServerInfo();

            long clusterId = getAppServerClusterId();

            if (loadBalancer != null) {
                loadBalancer.stopService();
                loadBalancer = null;
            } else if (clusterId > 0) {
                startUpdateFailoverProcesses();
            }

            if (clusterId > 0) {
                if (!asSlave && tryToBecomeMaster(clusterId)) {
                    loadBalancer = new LoadBalancerMaster(clusterId);
                    if (log.isDebugEnabled()) {
                        log.debug("\n\t Application server ID " + loadBalancer.getActualApplicationServerId() //$NON-NLS-1$
                                + "  restart as master"); //$NON-NLS-1$
                    }
                    loadBalancer.startService();
                    previousMasterApplicationServerId = -1;
                } else {
                    loadBalancer = new LoadBalancerSlave(clusterId);
                    if (log.isDebugEnabled()) {
                        log.debug("\n\t Application server ID " + loadBalancer.getActualApplicationServerId() //$NON-NLS-1$
                                + "  restart as slave"); //$NON-NLS-1$
                    }
                    loadBalancer.startService();
                    IApplicationServer applicationServer = loadBalancer.getMasterInMyCluster();
                    previousMasterApplicationServerId = (applicationServer == null ? -1 : applicationServer.getID());
                }
            } else {
                stopLoadBalancer();
            }

            if (updateFailoverProcesses != null) {
                updateFailoverProcesses.setLoadBalancer(loadBalancer);
            }
        }
    }

    private void startUpdateFailoverProcesses() {
        updateFailoverProcesses = new UpdateFailoverProcesses(serverSession);
        updateFailoverProcesses.start();
    }

    private void stopUpdateFailoverProcesses() {
        if (updateFailoverProcesses != null) {
            updateFailoverProcesses.stopUpdate();
            try {
                updateFailoverProcesses.join();
            } catch (InterruptedException e) {
            } finally {
                updateFailoverProcesses = null;
            }
        }
    }

    public void addProcessForUpdateFailover(IPlantProcess pp) {
        updateFailoverProcesses.addService(pp);
    }

    public void removeProcessForUpdateFailover(IPlantProcess pp) {
        updateFailoverProcesses.removeService(pp);
    }

    /**
     * On start up
     */
    public synchronized void startUp() throws ServerArchipelException {

        setToFailedProcessesInProgress();

        buildAppServerLists();
        
        reStartLoadBalancerService(true);

        storeFixedInfoPredefinedReport();
        startTimers();
        
        setPlantsTimezoneHrsDiff();

    }

    /**
     * server shutdown
     */
    public synchronized void shutDown() throws NamingException, RemoteException, ServerArchipelException {
        setContext(null);

        if (ServerMgr.isLicenseCummulative())
            storeUsers(0, 0);

        while (allSessions.size() > 0) {
            final Session session = allSessions.get(0);
            log.info("Server shutdown. Session disconnect. " + session.toString());
            serverManager.disconnect(session.getObjectID());
        }
        allSessions.clear();

        while (allMobileUserSessions.size() > 0) {
            final Session session = allMobileUserSessions.get(0);
            log.info("Server shutdown. Mobile User Session disconnect. " + session.toString());
            logoutMobileUser(session.getSessionUUID());
        }
        allMobileUserSessions.clear();

        stopTimers();

        stopLoadBalancer();

        stopUpdateFailoverProcesses();

        resetAppServerLists();

        AbsLogProcessJobLineSingleton.getInstance().closeDBLoggingStatement();

        try {
            if (transactionForDBLogging != null) {
                TransactionManager.getInstance().releaseTransaction(transactionForDBLogging);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        appServer = null;

        ABSUtil.tryToRunGc();
    }

    /**
     * Refreshes the server cache
     * 
     */
    public void updateServerCache() throws ServerArchipelException {
        cleanUpSessions();
        buildSystemSettingsList();
        buildLanguagesList();

        buildSysUsersInfoList();
        buildAutoFlagsList();

        // build all debug settings list for quick access
        buildDebugSystemSettingsList();

        if (isNewSchedulingMechanism()) {
            refreshAppicationServerInfo();
            refreshLoadBalancerService();
        }
        updateServerScheduledProcessesList();
    }

    /**
     * To update application server timestamp
     */
    public void updateServerTimestamp() throws ServerArchipelException {
        if (registeredDBObject == null || registeredDBObject.getID() <= 0) {
            return;
        }

        doCheck();

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(serverSession);
            pdApplicationServer.updateServerTimestamp(trans, registeredDBObject.getID());
            trans.commit();
        } catch (Exception ex) {
            throw new ServerArchipelException("", res.getString("msgFail_to_load")); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * start timers
     */
    public void startTimers() throws ServerArchipelException {
        timerServer = new Timer(true);

        boolean startProcesses = true;
        
        if (isNewSchedulingMechanism()) {
            startProcesses = (loadBalancer != null && loadBalancer instanceof IMasterAppServer);
        }

        if (startProcesses)
            startScheduledProcesses();
        

        timerUpdateServerCache = new TaskUpdateServerCache();
        timerServer.scheduleAtFixedRate(timerUpdateServerCache, 300000, 300000); // every 5 mins or more (in ms)

        timerUpdateServerShutDownTime = new TaskUpdateServerShutDownTime();
        timerServer.scheduleAtFixedRate(timerUpdateServerShutDownTime, 300000, 300000); // every 5 mins or more (in ms)

        // renewable report param, check every 24 hours
        timerCleanUpReportParam = new TaskCleanUpReportParam();
        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.HOUR_OF_DAY, 1);
        Date runDate = cal.getTime();
        if (runDate.before(now)) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            runDate = cal.getTime();
        }
        timerServer.scheduleAtFixedRate(timerCleanUpReportParam, runDate, 24 * 60 * 60 * 1000);

        // Check every 5 min for change the logging settings
        timerUpdateDatabaseLoggingInfo = new TaskUpdateDatabaseLoggingInfo();
        timerServer.scheduleAtFixedRate(timerUpdateDatabaseLoggingInfo, 300000, 300000); // every 5 mins or more (in ms)
    }
    
    private void setPlantsTimezoneHrsDiff() throws ServerArchipelException {
        
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(serverSession);
            
            SelectionCriteria sc = new SelectionCriteria();
            ArrayList<Plant> allPlants = pdPlant.getCollection(trans, sc);
            if(allPlants != null) {
                for(Iterator<Plant> it = allPlants.iterator(); it.hasNext();) {
                    Plant plant = it.next();
                    if(plant.getTimezoneHrsDiff() == -999) {
                        plantService.updatePlant(trans, plant);
                    }
                }
            }

            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    private void startScheduledProcesses() throws ServerArchipelException {
        stopScheduledProcesses();
        
        synchronized (flagSynchronizedScheduledProcesses) {
            try {
                ArrayList<PlantProcess> processes = getAllServerProcesses();

                if (processes != null && processes.size() > 0) {
                    scheduledProcesses = new HashMap<>();
                    for (Iterator<PlantProcess> it = processes.iterator(); it.hasNext();) {
                        PlantProcess plantprocess = it.next();
                        createAndScheduleProcess(plantprocess);
                    }
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            }
        }
    }

    /**
     * stop timers
     */
    public void stopTimers() throws ServerArchipelException {
        timerUpdateServerCache.cancel();
        timerCleanUpReportParam.cancel();
        timerUpdateDatabaseLoggingInfo.cancel();
        timerServer.cancel();
        
        stopScheduledProcesses();
    }

    /**
     * stop all scheduled processes
     */
    public void stopScheduledProcesses() {
        synchronized (flagSynchronizedScheduledProcesses) {
            if (scheduledProcesses != null) {
                if (loadBalancer != null && loadBalancer instanceof IMasterAppServer) {
                    loadBalancer.killAllRunningProcesses();
                }
                scheduledProcesses.forEach((k, v) -> {
                    ScheduledExecutorService oldExecutor = (v != null ? v.getScheduledExecutorService() : null);
                    if (oldExecutor != null) {
                        ABSUtil.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30000);
                    }
                });
                scheduledProcesses.clear();
                scheduledProcesses = null;
            }
        }
    }

    private void buildAppServerLists() throws ServerArchipelException {
        buildLanguagesList();
        buildSysUsersInfoList();
        // build system settings list for quick access
        buildSystemSettingsList();
        buildTransactionTypesList();
        buildStatusesList();
        buildStaysList();
        buildAutoFlagsList();

        // build all debug settings list for quick access
        buildDebugSystemSettingsList();
    }

    private void buildLanguagesList() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(serverSession);
            pdLanguage.getCollection(trans, null);
        } catch (Exception ex) {
            throw new ServerArchipelException("", res.getString("msgFail_to_load")); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void testAllPrices() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            pdProductListPerCustomer.testAllPrices(trans);
        } catch (Exception ex) {
            throw new ServerArchipelException("", res.getString("msgFail_to_load")); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean isUserAllowedToChangePassword(String userName, boolean forMenu) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            SysUserProfile su = pdSYSUser.findSysUser(trans, userName);
            if (su == null) {
                return false;
            }
            if (!forMenu && su.isChangePasswordNexLogin()) {
                return true;
            }
            Plant firstPlant = pdPlant.getFirstPlantForSystemUser(trans, su.getID());
            int allowChangePwdSysSetting = getIntSettingValue(firstPlant, "CHANGEPASSWORDINMENU"); //$NON-NLS-1$
            if (allowChangePwdSysSetting == 2) {

                return su.getUserGroup().isPasswordChangeAllowed();
            }
            return allowChangePwdSysSetting == 1;
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public String getSysUserFullName(String userName) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            SysUserProfile su = pdSYSUser.findSysUser(trans, userName);

            return su.getFullName();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, ""); //$NON-NLS-1$
            return null;
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /*
     * Changes a system user's password. Empty passwords count as null. Throws a ChangePasswordException with
     * code 3 if the old password does not match, 4 if the new and retyped passwords differ, 5 if the new
     * password equals the old one, and 6 if the new password fails validation.
     */
    public void changeSystemUserPassword(String userName, String oldPassword, String newPassword, String retypePassword)
            throws ChangePasswordException, ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            SysUserProfile su = pdSYSUser.findSysUser(trans, userName);
            if (su == null) {
                throw new ChangePasswordException(3, res.getString("msgChangePwdInvalidUserOrPassword")); //$NON-NLS-1$
            }

            String oldPwd = oldPassword;
            if (oldPwd != null && "".equalsIgnoreCase(oldPwd)) { //$NON-NLS-1$
                oldPwd = null;
            }
            String newPwd = newPassword;
            if (newPwd != null && "".equalsIgnoreCase(newPwd)) { //$NON-NLS-1$
                newPwd = null;
            }
            String retypePwd = retypePassword;
            if (retypePwd != null && "".equalsIgnoreCase(retypePwd)) { //$NON-NLS-1$
                retypePwd = null;
            }
            // verify old password
            if (((su.getPassword() != null) || (oldPwd != null))
                    && (((su.getPassword() == null) && (oldPwd != null)) || ((su.getPassword() != null)
                            && (oldPwd == null)) || !su.getPassword().equals(oldPwd))) {
                throw new ChangePasswordException(3, res.getString("msgChangePwdInvalidUserOrPassword")); //$NON-NLS-1$
            }
            // verify new password
            if (((newPwd != null) && !newPwd.equals(retypePwd)) || ((retypePwd != null) && !retypePwd.equals(newPwd))) {
                throw new ChangePasswordException(4, res.getString("msgChangePwdMismatchNewPassword")); //$NON-NLS-1$
            }

            if ((oldPwd == null && newPwd == null) || (newPwd != null && oldPwd != null && newPwd.equals(oldPwd))) {
                throw new ChangePasswordException(5, res.getString("msgChangePwdSamePassword")); //$NON-NLS-1$
            }

            String errorMessage = validatePassword(newPwd, userName, su.getUserGroup().getPasswordComplexity(),
                    su.getUserGroup().getMinPasswordLength());
            if (errorMessage != null) {
                throw new ChangePasswordException(6, errorMessage);
            }
            // All checks succeeded
            su.setPassword(newPwd);
            su.setIncorrectLoginsSincePwChange((short) 0);
            su.setPasswordChangeTimeStamp(new Timestamp(System.currentTimeMillis()));
            su.setLockedOut(false);
            su.setChangePasswordNexLogin(false);

            pdSYSUser.store(trans, su);

            trans.commit();
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

}
