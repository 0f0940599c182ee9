package obvatia.bl.session;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.IPDAppServerCluster;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.dal.applicationaccess.IPDPeakUsers;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDPredefinedReport;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDSystemSetting;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.garment.IPDSoundConfiguration;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.ldap.IPDLDAPSettings;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDTransactionType;
import obvatia.dal.session.DatabaseLoggingInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.loadbalancer.ISlaveAppServer;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.spring.DependencyInjector;
import obvatia.util.SelectionCriteria;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import javax.naming.Context;
import javax.xml.ws.Holder;

public class AppServer extends ABSUnicastRemoteObject implements
    IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {

    private transient Context context = null;
    private static transient Session serverSession = null;
    private String hostName;
    private int serverport;
    private ApplicationServer registeredDBObject;
    private transient ISlaveAppServer loadBalancer;
    private long previousMasterApplicationServerId;

    private String databaseSettingsCode = null;
    private String databaseSettingsServerLanCode = null;
    private String databaseSettingsMenuLanCode = null;
    private int databaseSettingsReferenceYear = 0;
    private int databaseSettingsReferenceWeek = 0;
    private String databaseSettingsABSHomePage = "www.vendor.example";
    private boolean databaseSettingsOverAllUniqueGarmentID = false;
    private String databaseSettingsLocale = null;
    private String databaseSettingsTimeZone = null;
    private String databaseSettingsEnvironment = null;
    private String databaseSettingsTablespaceName = null;
    private String databaseSettingsDataTblspaceName = null;
    private boolean scansLoggingEnabled = false;
    private Locale customerLocale = null;

    private transient IPDApplicationServer pdApplicationServer;
    private transient IPDAppServerCluster pdAppServerCluster;
    private transient IPDAutomaticFlag pdAutomaticFlag;
    private transient IPDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
    private transient IPDDialogs pdDlg;
    private transient IPDLanguage pdLanguage;
    private transient IPDPeakUsers pdPeakUsers;
    private transient IPDPlantProcess pdPlantProcess;
    private transient IPDPlant pdPlant;
    private transient IPDPredefinedReport pdPredefinedReport;
    private transient IPDSoundConfiguration pdSoundConfiguration;
    private transient IPDStatus pdStatus;
    private transient IPDStay pdStay;
    private transient IPDSystemSetting pdSystemSetting;
    private transient IPDSysUserProfile pdSYSUser;
    private transient IPDMobileDevice pdMobileDevice;
    private transient IPDTransactionType pdTransactionType;
    private transient IPDWorkstation pdWorkstation;
    private transient IPDAbsLogProcessJobLine pdAbsLogProcessJobLine;
    private transient IPDLDAPSettings pdLDAPSettings;
    private transient IPDSysUserProfile pdSysUserProfile;
    private transient Transaction transactionForDBLogging;

    // stack of the sessions active in the current thread
    private static final ThreadLocal<LinkedList<Holder<Session>>> CURRENT_SESSION =
        new ThreadLocal<LinkedList<Holder<Session>>>() {
            @Override
            protected LinkedList<Holder<Session>> initialValue() {
                return new LinkedList<>();
            }
        };

    private void storeFixedInfo(
        Transaction trans,
        String[] fixedInfo,
        long systemUserID,
        Timestamp currentTime) throws ServerArchipelException {
        long dialogID = -1;
        long predefinedReportID = -1;
        ArrayList<PredefinedReport> list = null;
        PredefinedReport predefs = new PredefinedReport();
        predefs.setDialogs(new Dialogs(-1));
        predefs.setSystemUserID(systemUserID);
        predefs.setTimestamp(currentTime);
        SelectionCriteria sc = new SelectionCriteria();
        for (int i = 0; i < fixedInfo.length / 5; i++) {
            // set(Name,RptFileName,NLDescription,ENDescription,GEDescription)
            predefs.setRptFileName(fixedInfo[i * 5 + 1]);
            predefs.setNlDescription(fixedInfo[i * 5 + 2]);
            predefs.setEnDescription(fixedInfo[i * 5 + 3]);
            predefs.setGeDescription(fixedInfo[i * 5 + 4]);
            dialogID = pdDlg.getDialogID(trans, fixedInfo[i * 5 + 0]);
            if (dialogID < 0) {
                //Error dialog not found!
                String msg =
                    "Predefined report " + fixedInfo[i * 5 + 1]
                        + " " + "not inserted because dialog" + " "
                        + fixedInfo[i * 5 + 0] + " " + "not found" + ".";
                ExceptionHandlerServer.addToLogOnly(msg, 2);
            } else {
                predefs.getDialogs().setID(dialogID);
                predefs.setID(-1);
                try {
                    sc.resetConditions();
                    sc.addCondition(
                        "dialogs",
                        1,
                        dialogID,
                        9);
                    sc.addCondition(
                        "rptFileName",
                        1,
                        fixedInfo[i * 5 + 1],
                        9);
                    list = pdPredefinedReport.getCollection(trans, sc);
                    if (list.size() == 1) {
                        predefinedReportID = list.get(0).getID();
                        predefs.setID(predefinedReportID);
                    }
                } catch (NoDataFoundException ndf) {
                    // no existing report, a new one is created below
                }
                if (predefs.getID() > 0) {
                    pdPredefinedReport.storeInfo(trans, predefs);
                } else {
                    pdPredefinedReport.createInfo(trans, predefs);
                }
            }
        }
    }

    public long getResultSqlCount(String sqlCountStatement)
        throws ServerArchipelException {
        doCheck();
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            return pdApplicationServer.getResult(trans, sqlCountStatement);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * @return Returns the databaseSettingsLocale And Time Zone
     */
    public ArrayList<String> getDatabaseSettingsLocaleAndTimezone() {
        ArrayList<String> result = new ArrayList<String>(2);
        result.add(databaseSettingsLocale);
        result.add(databaseSettingsTimeZone);
        return result;
    }

    /**
    * Adds the default time zone to the plant table
    *
    * @param timezone The time zone to set
    * @throws ServerArchipelException
    */
    @Override
    public void fillTimezoneInPlantTable(String timezone)
        throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            pdApplicationServer.fillTimezoneInPlantTable(trans, timezone);
            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
            return;
        } finally {
            //This is when you are closing the database, it can happen that we cannot get
            //a transaction anymore, then do not release it
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Loads the databaseSettings into fields of AppServer.
     *
     */
    public void loadDatabaseSettings() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            DatabaseSettings databaseSettings =
                pdApplicationServer.getDatabaseSettings(trans);
            databaseSettingsCode = databaseSettings.getDatabaseSettingsCode();
            databaseSettingsServerLanCode =
                databaseSettings.getDatabaseSettingsServerLanCode();
            databaseSettingsMenuLanCode =
                databaseSettings.getDatabaseSettingsMenuLanCode();
            databaseSettingsReferenceYear =
                databaseSettings.getDatabaseSettingsReferenceYear();
            databaseSettingsReferenceWeek =
                databaseSettings.getDatabaseSettingsReferenceWeek();
            databaseSettingsABSHomePage =
                databaseSettings.getDatabaseSettingsABSHomePage();
            databaseSettingsOverAllUniqueGarmentID =
                databaseSettings.isDatabaseSettingsOverAllUniqueGarmentID();
            databaseSettingsLocale =
                databaseSettings.getDatabaseSettingsLocale();
            databaseSettingsTimeZone =
                databaseSettings.getDatabaseSettingsTimeZone();
            databaseSettingsEnvironment =
                databaseSettings.getDatabaseSettingsEnvironment();
            databaseSettingsTablespaceName =
                databaseSettings.getDatabaseSettingsTablespaceName();
            databaseSettingsDataTblspaceName =
                databaseSettings.getDatabaseSettingsDataTblspaceName();
            scansLoggingEnabled = databaseSettings.isScansLoggingEnabled();
            customerLocale = databaseSettings.getCustomerLocale();
        } catch (SQLException | ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            return;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

    }

    /**
     * Updates the DataBaseLoggingSetting for use by the Logger
     *
     */
    public void updateDBLoggingSettings() {
        DatabaseSettingsLoggingInfo dsli = retrieveDatabaseLoggingSettings();
        DatabaseLoggingInfo dli = DatabaseLoggingInfo.getInstance();
        dli.setDatabaseSettingsLoggingInfo(dsli);
    }

    /**
     * retrieves the databaseSettingsLoggingInfo and uses them for the DatabaseLogger
     *
     *
     *@return the Database(Logging)Settings
     */

    @Override
    public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() {
        Transaction trans = null;
        DatabaseSettingsLoggingInfo dsli = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            dsli = pdApplicationServer.retrieveDatabaseLoggingSettings(trans);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(
                e,
                "Error reading Database(Logging)Settings!");
            return dsli;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            DatabaseLoggingInfo.getInstance().setDatabaseSettingsLoggingInfo(
                dsli);
        }
        return dsli;
    }

    /**
      * Updates the DatabaseSettings Logging info and update DatabaseLogger.
      *
      * @param dsli DatabaseSettingsLoggingInfo.
      *
      */

    @Override
    public void updateDatabaseLoggingSettings(
        DatabaseSettingsLoggingInfo dsli) {
        Transaction trans = null;
        try {

            trans = TransactionManager.getInstance().getServerTransaction();
            pdApplicationServer.updateDatabaseLoggingSettings(trans, dsli);
            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(
                ex,
                "Error updating Database(Logging)Settings!");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        DatabaseLoggingInfo.getInstance().setDatabaseSettingsLoggingInfo(dsli);
    }

    /**
     * Returns the current selftest status.
     *
     * @return the selftest status of the server manager
     * @throws Exception
     */
    @Override
    public int getServerSelfTestStatus() throws Exception {
        return ServerMgr.getInstance().getSelfTestStatus();
    }

    /**
     * Basic test to check if the database connection is OK
     */
    @Override
    public void testDatabaseConnection() throws Exception {
        try {
            startNestedSession(serverSession);
            Transaction trans = null;
            try {
                trans =
                    TransactionManager.getInstance().getServerTransaction();
                pdApplicationServer.testDatabaseConnection(trans);
            } finally {
                if (trans != null) {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }
            }
        } finally {
            endNestedSession();
        }
    }

    /**
     * Returns the short company name in the database settings.
     */

    public String getCompanyShortName() {
        return databaseSettingsCode;
    }

    /**
     *
     * Returns the short company name and the language in the database settings.
     */
    @Override
    public String getCompanyCodeAndLanguage() throws ServerArchipelException {
        return databaseSettingsCode + databaseSettingsMenuLanCode;
    }

    /* -----------------------------------------------------
     * cleans up the sysuser sessions
     * ----------------------------------------------------*/

    public void refreshSessions() throws RemoteException {
        cleanUpSessions();
    }

    /* -----------------------------------------------------
     * Create special server session
     *
     * @return the created server session
     * ----------------------------------------------------*/

    private Session createServerSession() throws ServerArchipelException {
        SysUserProfile serverSysUserProfile = new SysUserProfile();
        serverSysUserProfile.fillDefaultValues();
        serverSysUserProfile.setSingleTaskSysUser(false);
        serverSysUserProfile.setID(0);
        serverSysUserProfile.setName("Server");
        serverSysUserProfile.setServerSession(true);

        Session session = new Session(
            10001L,
            serverSysUserProfile,
            false,
            new Workstation(),
            "127.0.0.1",
            0);
        if (CURRENT_SESSION.get().size() == 0) {
            startSession(session);
        }
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            serverSysUserProfile.setID(getFirstSysUserID(trans).getID());

            session.setCurrentLanguage(getLanguageFromHiddenTable(trans));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            return session;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return session;
    }

    /* -----------------------------------------------------
     * injects the persistence delegates and checks that
     * each of them has been instantiated
     * ----------------------------------------------------*/

    private void initPersistenceDelegates() {
        DependencyInjector.injectDependencies(this);
        if (pdLanguage == null) {
            throw new NullPointerException(
                "PDLanguage could not be instantiated");
        }
        if (pdSYSUser == null) {
            throw new NullPointerException(
                "PDSysUser could not be instantiated");
        }
        if (pdMobileDevice == null) {
            throw new NullPointerException(
                "PDMobileDevice could not be instantiated");
        }
        if (pdSystemSetting == null) {
            throw new NullPointerException(
                "PDSystemSetting could not be instantiated");
        }
        if (pdStay == null) {
            throw new NullPointerException("PDStay could not be instantiated");
        }
        if (pdStatus == null) {
            throw new NullPointerException(
                "PDStatus could not be instantiated");
        }
        if (pdTransactionType == null) {
            throw new NullPointerException(
                "PDTransactionType could not be instantiated");
        }
        if (pdAutomaticFlag == null) {
            throw new NullPointerException(
                "PDAutomaticFlag could not be instantiated");
        }
        if (pdPlantProcess == null) {
            throw new NullPointerException(
                "PDPlantProcess could not be instantiated");
        }
        if (pdPeakUsers == null) {
            throw new NullPointerException(
                "PDPeakUsers could not be instantiated");
        }
        if (pdWorkstation == null) {
            throw new NullPointerException(
                "PDWorkstation could not be instantiated");
        }
        if (pdPlant == null) {
            throw new NullPointerException(
                "PDPlant could not be instantiated");
        }
        if (pdDlg == null) {
            throw new NullPointerException(
                "PDDialogs could not be instantiated");
        }
        if (pdSoundConfiguration == null) {
            throw new NullPointerException(
                "PDSoundConfiguration could not be instantiated");
        }
        if (pdApplicationServer == null) {
            throw new NullPointerException(
                "PDApplicationServer could not be instantiated");
        }
        if (pdBusinessUnitPerUserGroup == null) {
            throw new NullPointerException(
                "PDBusinessUnitPerUserGroup could not be instantiated");
        }
        if (pdPredefinedReport == null) {
            throw new NullPointerException(
                "PDPredefinedReport could not be instantiated");
        }
        if (pdAbsLogProcessJobLine == null) {
            throw new NullPointerException(
                "PDAbsLogProcessJobLine could not be instantiated");
        }
        if (pdLDAPSettings == null) {
            throw new NullPointerException(
                "PDLDAPSettings could not be instantiated");
        }
        if (pdSysUserProfile == null) {
            throw new NullPointerException(
                "PDSysUserProfile could not be instantiated");
        }
    }

    /**
     * Throws an AppServerStoppedException when the app server has no context
     */
    private void doCheck() {
        if (context == null) {
            throw new AppServerStoppedException();
        }
    }

    /**
     *
     * @param transactionForDBLogging the transactionForDBLogging to set
     */
    public void setTransactionForDBLogging(Transaction transactionForDBLogging) {
        this.transactionForDBLogging = transactionForDBLogging;
    }

    /**
     * @return the transactionForDBLogging
     */
    public Transaction getTransactionForDBLogging() {
        return transactionForDBLogging;
    }

    @Override
    public IHeartBeat startProcess(
        Timestamp startedTime,
        IPlantProcess pp,
        boolean startedFromClient)
        throws ServerArchipelException {
        if (!isNewSchedulingMechanism()) {
            return null;
        }
        return loadBalancer != null
            ? loadBalancer.startProcess(startedTime, pp, startedFromClient)
            : null;
    }

    @Override
    public IHeartBeat killProcess(long plantProcessId) {
        if (!isNewSchedulingMechanism()) {
            return null;
        }
        IHeartBeat hb =
            loadBalancer != null
                ? loadBalancer.killProcess(plantProcessId)
                : null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            PlantProcess plantProcess = new PlantProcess(plantProcessId);
            pdPlantProcess.load(trans, plantProcess);
            refreshServerProcess(plantProcess, 'U');
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return hb;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return hb;
    }

    @Override
    public IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat) {
        if (!isNewSchedulingMechanism()) {
            return null;
        }
        return loadBalancer != null
            ? loadBalancer.getSlaveHeartBeat(masterHeartBeat)
            : null;
    }

    private void refreshAppicationServerInfo() {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            refreshAppicationServerInfo(trans);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    private void refreshAppicationServerInfo(Transaction trans)
        throws ServerArchipelException {
        ApplicationServer as =
            pdApplicationServer.getRegisteredServer(
                trans,
                hostName.toUpperCase(),
                serverport);
        as.setServerName(hostName.toUpperCase());
        as.setServerPort(serverport);
        as.setServerKey(registeredDBObject.getServerKey());
        registeredDBObject = as;
    }

    @Override
    public boolean tryToBecomeMaster(long clusterId) {
        if (clusterId <= 0) {
            return false;
        }

        boolean masterOk = false;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            AppServerCluster appServerCluster = new AppServerCluster(clusterId);
            pdAppServerCluster.lockAndGetUpdateInfo(
                trans,
                appServerCluster,
                "NOWAIT");
            refreshAppicationServerInfo(trans);
            long newClusterId = getAppServerClusterId();
            if (clusterId == newClusterId) {
                pdAppServerCluster.loadInfo(trans, appServerCluster);
                if (appServerCluster.getMasterApplicationServer() != null) {
                    if (appServerCluster.getMasterApplicationServer().getID() == registeredDBObject.getID()
                        || previousMasterApplicationServerId == appServerCluster.getMasterApplicationServer().getID()) {
                        masterOk = true;
                    } else {
                        masterOk = false;
                    }
                } else {
                    masterOk = true;
                }
                if (masterOk) {
                    appServerCluster.setMasterApplicationServer(
                        getRegisteredDBObject());
                    pdAppServerCluster.storeInfo(trans, appServerCluster);
                    trans.commit();
                }
            } else {
                masterOk = false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return masterOk;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return masterOk;
    }

    public ISlaveAppServer getLoadBalancer() {
        return loadBalancer;
    }
}
