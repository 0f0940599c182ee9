/*
 * Runs the master's periodic cluster pass on its own thread. It first replaces the cluster's
 * fail-over master rows with one for this server. Then, every 30 seconds, it loads the cluster's
 * servers, collects a heartbeat from each one or marks it unreachable, stores each status, hands
 * the responsive servers to the master and refreshes its own fail-over master row. stop() ends the
 * loop through the shared monitor. If the pass finds the master inactive, finds no servers, or
 * loses its fail-over row, the load balancer service is restarted once the session has ended.
 */
package obvatia.loadbalancer;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverMaster;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDAppServerCluster;
import obvatia.dal.applicationaccess.IPDAppServerClusterContent;
import obvatia.dal.applicationaccess.IPDFailOverMaster;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class UpdateFailoverMaster extends MethodObject implements Runnable
{
    /**
     * Pause between cluster passes: 30000 ms, which is 30 seconds.
     */
    private static final int WAIT_MILLI_SECONDS = 30000;
    /**
     * Guards shouldStop and carries the wait/notify that lets stop() wake the loop early.
     */
    private final Object monitor = new Object();
    private boolean shouldStop = false;

    private IMasterAppServer loadBalancerMaster;

    private IPDFailOverMaster pdFailOverMaster;
    private IPDAppServerCluster pdAppServerCluster;
    private IPDAppServerClusterContent pdAppServerClusterContent;

    public UpdateFailoverMaster(IMasterAppServer loadBalancerMaster)
    {
        this.loadBalancerMaster = loadBalancerMaster;
    }

    /**
     * The loop holds monitor for its whole pass and only releases it inside monitor.wait. A stop()
     * call therefore takes effect between passes or during the wait, and every shouldStop check
     * inside a pass is there to cut that pass short once the flag is set.
     */
    public void run()
    {
        boolean needsRestart = false;

        try
        {
            // A session is required by the server calls below. It is ended in the outer finally
            // block before any restart is triggered.
            AppServer.startSession(AppServer.getInstance().createDummySession(null));

            long actualApplicationServerId = AppServer.getInstance().getRegisteredDBObject().getID();
            long appServerClusterId = loadBalancerMaster.getAppServerClusterId();

            Transaction trans = null;
            try
            {
                // Startup sequence, all in one transaction: lock the cluster's fail-over master
                // data, delete every row for the cluster, delete any row for this server, and
                // create this server's row. On failure the transaction is rolled back and the
                // error logged, but the monitoring loop still starts.
                trans = TransactionManager.getInstance().getServerTransaction();

                lockFailoverMasterRecord(trans, appServerClusterId);
                deleteFailOverMasterRecords(trans, appServerClusterId);
                deleteFailOverMasterRecord(trans, actualApplicationServerId);
                createFailOverMasterRecord(trans, appServerClusterId, actualApplicationServerId);
                trans.commit();
            }
            catch (Exception e)
            {
                try
                {
                    // trans can still be null here if getServerTransaction threw. The rollback
                    // is skipped in that case.
                    if (trans != null) trans.rollback();
                }
                catch (ServerArchipelException e1)
                {
                    e1.printStackTrace();
                }

                loadBalancerMaster.log(e);
            }
            finally
            {
                TransactionManager.getInstance().releaseTransaction(trans);
            }

            ApplicationServer actualApplicationServer = new ApplicationServer(actualApplicationServerId);
            AppServerCluster appServerCluster = new AppServerCluster(appServerClusterId);

            ArrayList<AppServerClusterContent> activeApllicationServers = null;

            synchronized (monitor)
            {
                while (!shouldStop)
                {
                    boolean refreshPlantProcessList = false;
                    try
                    {
                        boolean masterStillActive = false;
                        if (shouldStop) break;

                        trans = TransactionManager.getInstance().getServerTransaction();

                        // A missing cluster (NoDataFoundException) or any other load error leaves
                        // the list null. The check at the end of the pass then turns that into a
                        // stop and restart.
                        activeApllicationServers = null;
                        try
                        {
                            pdAppServerCluster.load(trans, appServerCluster);
                            activeApllicationServers = appServerCluster.getAllApplicationServers();
                        }
                        catch (NoDataFoundException e)
                        {
                            activeApllicationServers = null;
                        }
                        catch (Exception e)
                        {
                            loadBalancerMaster.log(e);
                            activeApllicationServers = null;
                        }

                        if (shouldStop) break;

                        if (activeApllicationServers != null)
                        {
                            // A single master heartbeat is built per pass. It is stored as this
                            // server's own heartbeat and sent to every slave polled in this pass.
                            IHeartBeat masterHeartBeat = loadBalancerMaster.fillHeartBeat(actualApplicationServer);

                            for (Iterator<AppServerClusterContent> it = activeApllicationServers.iterator(); !shouldStop && it.hasNext();)
                            {
                                AppServerClusterContent appServerClusterContent = it.next();

                                // Reads the stored status before it is overwritten. For example,
                                // when this server's row still holds 4, the plant process list is
                                // refreshed after the pass, even though the row is set to 3 below.
                                if (appServerClusterContent.getID() == actualApplicationServerId && appServerClusterContent.getActualStatus() == 4)
                                {
                                    refreshPlantProcessList = true;
                                }

                                // A non-null shutdown time puts the server on the down branch.
                                // Only servers without one are polled or counted as active.
                                Timestamp clusterShutdownTime = pdAppServerCluster.getClusterShutDownTimeForServer(trans, appServerClusterContent.getID());

                                if (clusterShutdownTime == null)
                                {
                                    if (appServerClusterContent.getID() == actualApplicationServerId)
                                    {
                                        masterStillActive = true;
                                        loadBalancerMaster.updateHeartBeat(actualApplicationServer.getID(), masterHeartBeat);

                                        appServerClusterContent.setActualStatus(3);
                                    }
                                    else
                                    {

                                        IHeartBeat slaveHeartBeat = loadBalancerMaster.retrieveSlaveHeartBeat(masterHeartBeat, appServerClusterContent);
                                        if (slaveHeartBeat != null)
                                        {
                                            if (slaveHeartBeat.getStatus() != null)
                                            {
                                                appServerClusterContent.setActualStatus(1);

                                                refreshPlantProcessList = refreshPlantProcessList || slaveHeartBeat.getStatus().isPlantProcessListNeedsRefresh();
                                                loadBalancerMaster.updateHeartBeat(appServerClusterContent.getID(), slaveHeartBeat);
                                            }
                                            else
                                            { // slave is running but without status

                                                appServerClusterContent.setActualStatus(5);
                                                loadBalancerMaster.updateHeartBeat(appServerClusterContent.getID(), null);

                                                // Removing entries from the list leaves only servers
                                                // that answered with a status. That shrunk list is
                                                // what updateListOfAvailableServersInCluster
                                                // receives.
                                                it.remove();
                                            }
                                        }
                                        else
                                        {
                                            // slave is not responding

                                            appServerClusterContent.setActualStatus(2);
                                            loadBalancerMaster.updateHeartBeat(appServerClusterContent.getID(), null);

                                            it.remove();
                                        }

                                    }
                                }
                                else
                                { // server is down

                                    appServerClusterContent.setActualStatus(6);

                                    it.remove();

                                    // If the shut-down server is this master, the master service
                                    // is stopped. masterStillActive then stays false, and this
                                    // pass ends in a restart.
                                    if (appServerClusterContent.getID() == actualApplicationServerId)
                                    { // master is down
                                        loadBalancerMaster.stopService();
                                    }
                                }

                                // Each server's status is stored and committed as soon as it is
                                // decided, so a later failure in the pass does not undo earlier
                                // rows.
                                pdAppServerClusterContent.storeInfo(trans, appServerClusterContent);
                                trans.commit();
                            }
                        }

                        if (shouldStop) break;

                        // An inactive master, a failed load or an empty cluster all lead to the
                        // same result: the loop ends and the service is restarted after the
                        // session closes.
                        if (!masterStillActive || activeApllicationServers == null || activeApllicationServers.size() == 0)
                        {
                            shouldStop = true;
                            needsRestart = true;
                        }
                        // Called even when the pass is ending, so the master's list matches this
                        // pass. The argument may be null when the cluster could not be loaded.
                        loadBalancerMaster.updateListOfAvailableServersInCluster(activeApllicationServers);

                        if (!shouldStop)
                        {
                            try
                            {
                                updateFailOverMasterRecord(trans, appServerClusterId, actualApplicationServerId);
                                trans.commit();
                            }
                            catch (NoDataFoundException e)
                            {
                                loadBalancerMaster.log(e);
                                shouldStop = true;
                                needsRestart = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        loadBalancerMaster.log(e);
                    }
                    finally
                    {
                        TransactionManager.getInstance().releaseTransaction(trans);
                    }

                    // Runs after the transaction is released. It is triggered by this server's own
                    // status or by any slave heartbeat that asked for a refresh.
                    if (!shouldStop && refreshPlantProcessList) loadBalancerMaster.maintainPlantProcessList();

                    if (!shouldStop)
                    {
                        try
                        {
                            // Waiting releases the monitor, which lets stop() get in and notify. A
                            // notify or an interrupt ends the wait early, and the loop then checks
                            // shouldStop again.
                            monitor.wait(WAIT_MILLI_SECONDS);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
            }

            // The loop exits only after shouldStop has been set, so this server's fail-over master
            // row is always removed on the way out.
            if (shouldStop)
            {
                try
                {
                    trans = TransactionManager.getInstance().getServerTransaction();
                    deleteFailOverMasterRecord(trans, actualApplicationServerId);
                    trans.commit();
                }
                catch (ServerArchipelException e)
                {
                    loadBalancerMaster.log(e);
                }
                finally
                {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }

            }
        }
        finally
        {
            AppServer.endSession();
        }
        if (needsRestart) AppServer.getInstance().reStartLoadBalancerService(true);

    }

    public void lockFailoverMasterRecord(Transaction trans, long appServerClusterId) throws ServerArchipelException
    {
        pdFailOverMaster.lockAndGetUpdateInfo(trans, appServerClusterId);
    }

    /**
     * Every exception is swallowed, so a failed cluster-wide delete does not stop the transaction
     * from going on to create this server's row.
     */
    private void deleteFailOverMasterRecords(Transaction trans, long appServerClusterId)
    {
        try
        {
            pdFailOverMaster.removeAllForAppServerCluster(trans, appServerClusterId);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * A row that is already missing is ignored, so the delete can run whether or not this server
     * had a row. Other errors are printed and not rethrown.
     */
    private void deleteFailOverMasterRecord(Transaction trans, long applicationServerId)
    {
        try
        {
            pdFailOverMaster.remove(trans, applicationServerId, false);
        }
        catch (NoDataFoundException e)
        {
        }
        catch (ServerArchipelException e)
        {
            e.printStackTrace();
        }
    }

    private void createFailOverMasterRecord(Transaction trans, long appServerClusterId, long applicationServerId) throws ServerArchipelException
    {
        FailOverMaster failOverMaster = new FailOverMaster(applicationServerId);
        failOverMaster.setAppServerCluster(new AppServerCluster(appServerClusterId));
        pdFailOverMaster.create(trans, failOverMaster);
    }

    /**
     * Calls lockAndGetUpdateInfo for the cluster, loads this server's row, sets its cluster and
     * stores it back. Exceptions from these calls reach run, including NoDataFoundException.
     */
    private void updateFailOverMasterRecord(Transaction trans, long appServerClusterId, long applicationServerId) throws ServerArchipelException
    {
        FailOverMaster failOverMaster = new FailOverMaster(applicationServerId);

        pdFailOverMaster.lockAndGetUpdateInfo(trans, appServerClusterId);

        pdFailOverMaster.loadInfo(trans, failOverMaster);

        failOverMaster.setAppServerCluster(new AppServerCluster(appServerClusterId));

        pdFailOverMaster.store(trans, failOverMaster);
    }

    /**
     * Setting the flag and notifying while holding the monitor makes a waiting loop wake at once.
     * A loop that is still in the middle of a pass sees the flag at its next check.
     */
    public void stop()
    {
        synchronized (monitor)
        {
            shouldStop = true;
            monitor.notify();
        }

    }
}
