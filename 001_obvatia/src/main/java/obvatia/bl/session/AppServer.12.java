package obvatia.bl.session;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.pwb.Batch;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.webservice.ProcessRequestHelper;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.callback.CallbackManager;
import obvatia.callback.ICallbackManager;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.AbsLogProcessJobLineSingleton;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJob;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.IPDAppServerCluster;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.exceptions.DbConnectionClose;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ImportShuttleProcessException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.ISlaveAppServer;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

public class AppServer extends ABSUnicastRemoteObject implements IAppServer , IAppServerCommon, IRemoteBridge,IAppServerMgr {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    /**
     * Synchronized list, but iterating over it does not hold its lock, so a session added or
     * removed during a scan can make the iterator fail.
     */
    private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<Session>());
    private static transient Session serverSession = null;

    private class TaskCleanUpReportParam extends TimerTask {

        @Override
        public void run() {
            Transaction trans = null;

            try {
                // Each task binds the shared server session to its thread and unbinds it in
                // finally, so the thread never keeps a stale session.
                AppServer.startSession(serverSession);
                trans = TransactionManager.getInstance().getServerTransaction();
                pdReportParam.cleanUpReportParam(trans);
                trans.commit();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, null);
            } finally {
                if (trans != null) {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }


                AppServer.endSession();
            }
        }
    }
    private class TaskUpdateServerCache extends TimerTask {

        private final static long TIMEOUT = 5 * 60 * 1000;
        private long lastUseTimeMillis = 0;

        @Override
        public void run() {
            try {

                AppServer.startSession(serverSession);

                ABSUtil.tryToRunGc();

                try {
                    // The timestamp is updated on every run, apart from the cache refresh, and its
                    // failure does not skip the refresh.
                    updateServerTimestamp();
                } catch (Exception ex) {
                    try {
                        ExceptionHandlerServer.handle(ex, "", "Exception in Server Maintenance Task That Update Server Timestamp " + ex.toString(), false, true, null, java.util.Locale.getDefault());
                    } catch (Exception e) {
                    }
                }

                // lastUseTimeMillis starts at 0, so the first run always refreshes. After a
                // refresh it is moved to roughly the current time, so the next refresh waits
                // another 5 minutes even though this task may run more often.
                long inactiveTimeMillis = (System.currentTimeMillis() - lastUseTimeMillis);

                if (inactiveTimeMillis >= TIMEOUT) {
                    try {
                        ServerMgr.getInstance().updateUI();
                        updateServerCache();
                        ServerMgr.getInstance().checkLicense();

                        // Runs only when updateUI, updateServerCache and checkLicense all succeed,
                        // so a failure makes the next run try the refresh again.
                        lastUseTimeMillis += inactiveTimeMillis;
                    } catch (Exception ex) {
                        try {
                            ExceptionHandlerServer.handle(ex, "", "Exception in Server Maintenance Task That Update Cached Lists thread " + ex.toString(), false, true, null, java.util.Locale.getDefault());
                        } catch (Exception e) {
                        }
                    }
                }
            } finally {
                AppServer.endSession();
            }

        }
    }
    private ApplicationServer registeredDBObject;
    private transient ISlaveAppServer loadBalancer;
    private Timestamp serverShutDownTime = null;
    private class TaskUpdateServerShutDownTime extends TimerTask {

        @Override
        public void run() {
            Transaction trans = null;

            try {
                // Unlike the other tasks, this one does not start a server session, so it runs
                // without the thread's session set.
                trans = TransactionManager.getInstance().getServerTransaction();
                serverShutDownTime = pdAppServerCluster.getClusterShutDownTimeForServer(trans, registeredDBObject.getID());
                // Once a shutdown time exists, the load balancer is stopped and set to null, so
                // later runs do not stop it again.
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

    public Timestamp getServerShutDownTime() {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            // Always rereads from the database and caches the result in the field; if the read
            // fails, the last cached value is returned.
            serverShutDownTime = pdAppServerCluster.getClusterShutDownTimeForServer(trans, registeredDBObject.getID());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return serverShutDownTime;
    }

    private class TaskUpdateDatabaseLoggingInfo extends TimerTask {

        @Override
        public void run() {
            try {
                AppServer.startSession(serverSession);

                updateDBLoggingSettings();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, null);
            } finally {
                AppServer.endSession();
            }
        }
    }
    private String databaseSettingsCode = null;
    private boolean databaseSettingsOverAllUniqueGarmentID = false;
    private transient IPDAppServerCluster pdAppServerCluster;
    private transient IPDAbsLogProcessJobLine pdAbsLogProcessJobLine;
    private transient IPDAbsLogProcessJobPart pdAbsLogProcessJobPart;
    private transient IPDAbsLogProcessJob pdAbsLogProcessJob;
    private transient IPDReportParam pdReportParam;
    /**
     * Static, so the level is shared by every AppServer instance in the JVM.
     */
    private static int serverLogLevel = 0;
    private transient Transaction transactionForDBLogging;

    public void checkIfBatchJobIsLockedByAnotherSession(BatchJob bj, Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = it.next();
            // Object IDs are compared with !=, so they must be primitive for this to compare
            // values rather than references.
            if (session.getObjectID() != excludeSession.getObjectID()) {
                if (session.getCurrentBatchJob() != null && session.getCurrentBatchJob().getID() == bj.getID()) {
                    // Another session holding the same batch job is allowed when it is on the
                    // workstation that the job is set to use.
                    if (!session.getWorkstationCode().equals(bj.getUseAtWorkstation())) {
                        throw new ServerArchipelException(res.getString("msgBatchJobLocked") + " " + session.getObjectID() + " " + res.getString("msgErrUser") + session.getSysUserProfile().getName());
                    }
                }
            }
        }
    }

    public boolean isBatchJobLockedByAnotherSession(BatchJob bj, Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = it.next();
            if (session.getObjectID() != excludeSession.getObjectID()) {
                if (session.getCurrentBatchJob() != null && session.getCurrentBatchJob().getID() == bj.getID()) {
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<BatchJob> getBatchJobLockedByAnotherSession(Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        ArrayList<BatchJob> batches = new ArrayList<BatchJob>();
        while (it.hasNext()) {
            Session session = it.next();
            // Collects the current batch job of every other session; two sessions on the same job
            // give duplicate entries.
            if (session.getObjectID() == excludeSession.getObjectID() || session.getCurrentBatchJob() == null) {
                continue;
            }
            batches.add(session.getCurrentBatchJob());
        }
        return batches;
    }

    public boolean isDatabaseSettingsOverAllUniqueGarmentID() {
        return databaseSettingsOverAllUniqueGarmentID;
    }

    public boolean checkForInternalProcessingBU(String currentPlant) throws ServerArchipelException {
        if (isDatabaseSettingsOverAllUniqueGarmentID()
                && !getInstance().hasModule(currentPlant, "BATCHJOB")
                && getInstance().hasModule(currentPlant, "INTERNALCALC")) {
            return true;
        }
        return false;
    }

    public void registerFormName(long currentSysUserID, boolean register, String formName) {

        String msg = "" + Calendar.getInstance().getTime();
        msg += ": SessionID " + currentSysUserID;
        msg += (register ? ", opened form: " : ", closed form: ") + formName;
        ExceptionHandlerServer.addToLogOnly(msg);
    }

    public void setServerLogLevel(int level) {
        serverLogLevel = level;
    }

    public int getServerLogLevel() {
        return serverLogLevel;
    }

    public boolean isBatchAddLocked(Batch masterBatch, Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = it.next();

            // Uses OR, so the caller's own session still counts when it has a different current
            // business unit, and every other session counts whatever its unit.
            if (session.getObjectID() != excludeSession.getObjectID() || session.getCurrentBusinessUnit().getID() != excludeSession.getCurrentBusinessUnit().getID()) {
                if (session.isLockedAddBatch()) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setBatchAddLocked(Session session, Batch masterBatch, boolean lock) throws ServerArchipelException {
        session.setLockedAddBatch(masterBatch, lock);
    }

    public void setAddedBatch(Session session, Batch b, Batch mb) throws ServerArchipelException {
        session.setAddedBatch(b, mb);
    }

    public Batch getAddedBatchByAnotherSession(Session excludeSession) throws ServerArchipelException {
        return getAddedBatchByAnotherSession(excludeSession, null);
    }

    public Batch getAddedBatchByAnotherSession(Session excludeSession, Batch forBulkMaster) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = it.next();

            if (session.getObjectID() != excludeSession.getObjectID()) {
                if (session.getAddedBatch() != null) {
                    // With no bulk master, the first other session with any added batch is
                    // returned; otherwise its added batch's bulk master ID must match.
                    if (forBulkMaster == null || (session.getAddedBatch().getBulkMasterBatch() != null && session.getAddedBatch().getBulkMasterBatch().getID() == forBulkMaster.getID())) {
                        return session.getAddedBatch();
                    }
                }
            }
        }
        return null;
    }

    public void setRptSoilLocked(Session session, boolean lockRpt) throws ServerArchipelException {
        session.setLockedRptSoil(lockRpt);
    }

    public boolean isRptSoilLocked(Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = it.next();

            if (session.getObjectID() != excludeSession.getObjectID()) {
                if (session.isLockedRptSoil()) {
                    return true;
                }
            }
        }

        return false;
    }

    public ICallbackManager getCallbackManager() {
        return CallbackManager.getInstance();
    }

    public boolean hasInvoiceSubscriptions(String plantCode) throws ServerArchipelException {
        return (hasModule(plantCode, "BDE") || hasModule(plantCode, "CORRECTIONSINVOICESINADVANCE"));
    }

    @Override
    public WebServiceResponse processWebServiceRequest(WebServiceRequest webServiceRequest) throws RemoteException, ServerArchipelException, Exception {
        Session session = getSessionByWorkStation(webServiceRequest.getWorkStationNumber());
        // No session for the workstation gives a null response, not an exception.
        if (session == null) {
            return null;
        }
        ProcessRequestHelper processRequestHelper = new ProcessRequestHelper(session, webServiceRequest);
        processRequestHelper.runWebService();
        return processRequestHelper.getWebServiceResponse();
    }

    public Session getSessionByWorkStation(String code) {
        for (Session session : allSessions) {
            // Returns the first match; sessions without a workstation are skipped.
            if (session.getWorkstation() != null && session.getWorkstation().getCode().equals(code)) {
                return session;
            }
        }
        return null;
    }

    public boolean isUseWebServices() {
        // Web services are on only for the settings codes "BNL" and "BDE"; a null code means off.
        if (databaseSettingsCode != null && (databaseSettingsCode.equals("BNL") || databaseSettingsCode.equals("BDE"))) {
            return true;
        }
        return false;
    }

    public void registerImportProcessForBusinessUnit(Session userSession, long businessUnitID) throws Exception {
        if (allSessions == null) {
            return;
        }

        Iterator<Session> it = allSessions.iterator();
        while (it.hasNext()) {
            Session session = it.next();
            // Any session holding this unit's import lock, including the caller's own, makes the
            // call throw, so a session must clear its lock before it registers the same unit
            // again.
            if (session.getLockedImportBusinessUnitID() == businessUnitID) {
                throw new ImportShuttleProcessException("");
            }
        }

        userSession.setLockedImportBusinessUnitID(businessUnitID);
    }

    public void writeAbsProcessLogLineToDB(long absLogProcessJobPartID, String msg) throws ServerArchipelException {
        writeAbsProcessLogLineToDB(absLogProcessJobPartID, msg, 1, -1);

    }

    public void writeAbsProcessLogLineToDB(long absLogProcessJobPartID, String msg, long systemUser_ID) throws ServerArchipelException {
        writeAbsProcessLogLineToDB(absLogProcessJobPartID, msg, 1, systemUser_ID);
    }

    private void closeCreateTransactionForDBLogging() {
        try {
            ExceptionHandlerServer.addToLogOnly("recreate Transaction For DBLogging");


            try {
                if (transactionForDBLogging != null) {
                    ExceptionHandlerServer.addToLogOnly("transaction is releasable " + TransactionManager.getInstance().isReleasable(transactionForDBLogging));
                    if (transactionForDBLogging.getConnection() != null) {
                        // Releases only when the connection reports open or fails validation, so a
                        // connection that reports closed but still validates is not released here
                        // before it is replaced.
                        if (!transactionForDBLogging.getConnection().isClosed() || !TransactionManager.getInstance().isValidConnection(transactionForDBLogging.getConnection())) {
                            TransactionManager.getInstance().releaseTransaction(transactionForDBLogging);
                        }
                    }
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }


            // Replaces the shared logging transaction with one bound to the server session's user;
            // serverSession must be set before this runs, or the outer catch only logs the
            // failure.
            transactionForDBLogging = TransactionManager.getInstance().getTransactionForDBLogging(serverSession.getSysUserProfile().getID());
            // The cached logging statement is closed after the new transaction exists, so the next
            // write builds its statement on the new connection.
            AbsLogProcessJobLineSingleton.getInstance().closeDBLoggingStatement();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "error on method closeCreateTransactionForDBLogging");
        }
    }

    private void recreateTransactionForDBLogging() {
        try {
            // Rebuilds when there is no transaction or connection, or when the connection is
            // closed or fails validation; every write to the process log calls this first.
            if (transactionForDBLogging == null
                    || transactionForDBLogging.getConnection() == null
                    || transactionForDBLogging.getConnection().isClosed()
                    || !TransactionManager.getInstance().isValidConnection(transactionForDBLogging.getConnection())) {
                closeCreateTransactionForDBLogging();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error on method recreateTransactionForDBLogging");
        }
    }

    public void writeAbsProcessLogLineToDB(long absLogProcessJobPartID, String msg, int priority, long systemUser_ID) throws ServerArchipelException {
        // The logging transaction is checked and rebuilt before the argument checks, so even a
        // call that writes nothing can replace the connection.
        recreateTransactionForDBLogging();

        // A part ID of zero or less, a null message or an empty message writes nothing and raises
        // nothing.
        if (absLogProcessJobPartID <= 0 || msg == null || msg.equals("")) {
            return;
        }

        // A priority of -1 is stored as 1.
        if (priority == -1) {
            priority = 1;
        }

        try {
            AbsLogProcessJobLine absLogProcessJobLine = new AbsLogProcessJobLine();
            absLogProcessJobLine.setPriority(priority);
            absLogProcessJobLine.setAbsLogProcessJobPart(new AbsLogProcessJobPart(absLogProcessJobPartID));

            absLogProcessJobLine.setSystemUserID(systemUser_ID);


            String remaining = msg;
            int remainingLength = remaining.length();
            int maxLength = 1000;
            String chunk;
            boolean prevSplit = true;
            // Loops only while more than 1000 characters remain, so the inner else branch is never
            // reached; each pass stores one 1000-character chunk as its own row. Example: a
            // 2500-character message gives rows of 1000, 1000 and then 500 after the loop.
            while (remainingLength > maxLength) {
                if (remainingLength > maxLength) {
                    //get the first 1000 chars
                    chunk = remaining.substring(0, maxLength);
                    remaining = remaining.substring(maxLength, remaining.length());
                    absLogProcessJobLine.setMessage(chunk);
                    prevSplit = true;
                } else {
                    if (!prevSplit) {
                        absLogProcessJobLine.setMessage("");
                    }
                    prevSplit = false;
                }
                // The same line object is reused for every row, so priority, part and user stay
                // the same and only the message text changes between inserts.
                pdAbsLogProcessJobLine.create(transactionForDBLogging, absLogProcessJobLine);
                remainingLength = remaining.length();
            }
            // A remainder made only of whitespace is dropped, and a message of exactly 1000
            // characters skips the loop and is written here as a single row.
            if (remaining != null && remaining.trim().length() > 0) {
                absLogProcessJobLine.setMessage(remaining);
                pdAbsLogProcessJobLine.create(transactionForDBLogging, absLogProcessJobLine);
            }
        } catch (Exception ex) {
            // A closed connection is logged, the record is lost, and the transaction is rebuilt so
            // the next call can write again; other failures go to the general handler.
            if (ex instanceof DbConnectionClose) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "connection was found closed/ invalid , this record is not logged in database!");
                closeCreateTransactionForDBLogging();
            } else {
                ExceptionHandlerServer.handle(ex, " ", null, java.util.Locale.getDefault());
            }
        }
    }

    public AbsLogProcessJobPart createAbsLogProcessJobPart(AbsLogProcessJobPart absLogProcessJobPart) throws ServerArchipelException {
        return createAbsLogProcessJobPart(absLogProcessJobPart, -1);
    }

    public AbsLogProcessJobPart createAbsLogProcessJobPart(AbsLogProcessJobPart absLogProcessJobPart, long systemUser_ID) throws ServerArchipelException {

        recreateTransactionForDBLogging();

        // The local ID is never returned; callers get the passed object, whose ID stays unset when
        // create fails.
        long absLogProcessJobPart_id = -1;
        try {
            // A failure to load the job only logs, and the part is still created with whatever
            // user ID the job holds.
            try {
                pdAbsLogProcessJob.loadInfo(transactionForDBLogging, absLogProcessJobPart.getAbsLogProcessJob());
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorDialogID"));
            }
            absLogProcessJobPart.setSystemUserID(absLogProcessJobPart.getAbsLogProcessJob().getSystemUserID());
            absLogProcessJobPart_id = pdAbsLogProcessJobPart.create(transactionForDBLogging, absLogProcessJobPart);
            absLogProcessJobPart.setID(absLogProcessJobPart_id);

        } catch (Exception ex) {
            absLogProcessJobPart_id = -1;
            if (ex instanceof DbConnectionClose) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "connection was found closed/ invalid, this record is not logged in database!");
                closeCreateTransactionForDBLogging();
            } else {
                ExceptionHandlerServer.handle(ex, " ", null, java.util.Locale.getDefault());
            }
        }


        return absLogProcessJobPart;
    }

    public void updateAbsLogProcessJobForEndTimestamp(long absLogProcessJobID) {

        recreateTransactionForDBLogging();

        // The transaction is checked before this guard, so an ID of zero or less still rebuilds
        // the logging connection.
        if (absLogProcessJobID <= 0) {
            return;
        }

        try {
            pdAbsLogProcessJob.updateAbsLogProcessJobForEndTimestamp(transactionForDBLogging, absLogProcessJobID);
        } catch (Exception ex) {
            if (ex instanceof DbConnectionClose) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "connection was found closed/ invalid , this record is not logged in database!");
                closeCreateTransactionForDBLogging();
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            }
        }
    }

    public AbsLogProcessJob createAbsLogProcessJobObject(String dialogCode, long plant_id, long workstation_id) {
        return createAbsLogProcessJobObject(dialogCode, plant_id, workstation_id, -1, "");
    }
}
