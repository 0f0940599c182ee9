/*
 * Runs this server's side of a load-balanced cluster: it keeps the threads that execute plant
 * processes, reports their state in heartbeats, and watches the master through a separate
 * monitoring thread. startService launches a MonitorMasterForFailOver thread. The master polls
 * getSlaveHeartBeat, which stores the master's heartbeat and answers with one built by
 * fillHeartBeat. startProcess, killProcess and killAllRunningProcesses change the executor-thread
 * list only under the write side of executedProcessesLock, while heartbeats read it under the read
 * side. becomeMaster flips the role flag and stops the monitoring thread, waiting for it to end.
 */
package obvatia.loadbalancer;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.IAppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDAppServerCluster;
import obvatia.dal.applicationaccess.IPDAppServerClusterContent;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDFailOverProcess;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.IRemoteBridgeClientInvoker;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteInvocation;
import obvatia.proxy.RemoteInvocationResult;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.AbsThreadFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.NamingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoadBalancerSlave extends MethodObject implements ISlaveAppServer
{
    protected Logger logger = Logger.getLogger(this.getClass());

    /**
     * Not used by any method in this class.
     */
    protected final ReentrantReadWriteLock appServerClusterLock = new ReentrantReadWriteLock();

    /**
     * Guards executedProcessesThreadList. Writers are startProcess, killProcess and
     * killAllRunningProcesses. The reader is fillHeartBeat, which takes a snapshot of every
     * executor's status.
     */
    protected final ReentrantReadWriteLock executedProcessesLock = new ReentrantReadWriteLock();

    private MonitorMasterForFailOver monitorMasterForFailOver;
    private Thread monitorMasterForFailOverThread;

    protected IPDAppServerCluster pdAppServerCluster;
    protected IPDAppServerClusterContent pdAppServerClusterContent;
    protected IPDApplicationServer pdApplicationServer;
    protected IPDPlantProcess pdPlantProcess;
    protected IPDFailOverProcess pdFailOverProcess;

    /**
     * Can hold finished threads until the next startProcess prunes them, so a heartbeat may still
     * report the status of an executor that has already ended.
     */
    private ArrayList<MyProcessExecutor> executedProcessesThreadList = new ArrayList<MyProcessExecutor>();

    protected long appServerClusterId;
    protected long actualApplicationServerId;

    /**
     * The last heartbeat the master sent through getSlaveHeartBeat. It stays null until the master
     * first polls this server.
     */
    private IHeartBeat masterHeartBeat = null;

    private Timestamp lastSlaveAccessedTime = null;

    /**
     * Set by informMasterForRefresh and cleared by fillHeartBeat once its value has been copied
     * into a heartbeat, so each request travels in exactly one heartbeat.
     */
    private boolean plantProcessListNeedsRefresh;

    private boolean slaveListNeedsRefresh;

    private boolean master = false;

    protected ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

    /**
     * Requires AppServer to already hold its registered database object, because the id of this
     * server is read from it once and kept for the lifetime of the object.
     */
    public LoadBalancerSlave(long appServerClusterId)
    {
        this.appServerClusterId = appServerClusterId;
        ApplicationServer appServer = AppServer.getInstance().getRegisteredDBObject();
        actualApplicationServerId = appServer.getID();
        if (isDebugEnabled()) debug("INIT" + appServerClusterId);
    }

    public boolean isMaster()
    {
        return master;
    }

    public void informMasterForRefresh(boolean plantProcessList, boolean slaveList)
    {
        if (plantProcessList) plantProcessListNeedsRefresh = true;
        if (slaveList) slaveListNeedsRefresh = true;
    }

    /**
     * Builds the heartbeat that describes this server. Status 3 is set when
     * AppServer.getInstance() returns normally and 4 when it throws a NullPointerException. A null
     * argument is replaced by an ApplicationServer built from actualApplicationServerId. The
     * refresh flags are copied and reset, and executor statuses are gathered under the read lock
     * so that no writer can change the list during iteration.
     */
    public IHeartBeat fillHeartBeat(IApplicationServer applicationServer)
    {
        HeartBeatStatus heartBeatStatus = new HeartBeatStatus();

        try
        {
            AppServer.getInstance();
            heartBeatStatus.setApplicationServerStatus(3);
            if (applicationServer == null)
            {
                applicationServer = new ApplicationServer(actualApplicationServerId);
            }
        }
        catch (NullPointerException e)
        {
            heartBeatStatus.setApplicationServerStatus(4);
        }

        heartBeatStatus.setPlantProcessListNeedsRefresh(plantProcessListNeedsRefresh);
        plantProcessListNeedsRefresh = false;
        heartBeatStatus.setSlaveListNeedsRefresh(slaveListNeedsRefresh);
        slaveListNeedsRefresh = false;

        ArrayList<PlantProcessStatus> plantProcessStatuses = new ArrayList<PlantProcessStatus>();
        try
        {
            executedProcessesLock.readLock().lock();
            for (Iterator<MyProcessExecutor> it = executedProcessesThreadList.iterator(); it.hasNext();)
            {
                MyProcessExecutor processExecutorThread = it.next();
                plantProcessStatuses.add(processExecutorThread.getProcessExecutor().getPlantProcessStatus());
            }
        }
        finally
        {
            executedProcessesLock.readLock().unlock();
        }
        heartBeatStatus.setPlantProcessStatuses(plantProcessStatuses);

        HeartBeat heartBeat = new HeartBeat();
        heartBeat.setAppServer(applicationServer);

        heartBeat.setStatus(heartBeatStatus);

        return heartBeat;
    }

    public long getAppServerClusterId()
    {
        return appServerClusterId;
    }

    public void log(Exception th)
    {
        log(th, "");
    }

    /**
     * Always passes the exception to ExceptionHandlerServer. It also writes to log4j when ERROR is
     * enabled, logging the message line only if it is non-null and not blank after trimming.
     */
    public void log(Exception th, String message)
    {
        ExceptionHandlerServer.handleWithLogOnly(th, message);

        if (logger.isEnabledFor(Level.ERROR))
        {
            if (message != null && !"".equals(message.trim()))
            {
                logger.error(message);
            }
            logger.error(th);
        }
    }

    public void log(String message)
    {
        if (logger.isInfoEnabled())
        {
            logger.info(message);
        }
    }

    public boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    public void debug(String message)
    {
        logger.debug(message);
    }

    /**
     * Loads the cluster record in a server transaction and returns its master, with the master's
     * details loaded. It returns null when the cluster has no master or when loading throws
     * ServerArchipelException. The transaction is released on every path.
     */
    public IApplicationServer getMasterInMyCluster()
    {
        IApplicationServer applicationServer = null;
        Transaction trans = null;

        try
        {
            trans = TransactionManager.getInstance().getServerTransaction();
            AppServerCluster appServerCluster = new AppServerCluster(appServerClusterId);
            pdAppServerCluster.loadInfo(trans, appServerCluster);

            applicationServer = appServerCluster.getMasterApplicationServer();
            if (applicationServer != null)
            {
                pdApplicationServer.loadInfo(trans, (ApplicationServer) applicationServer);
            }
        }
        catch (ServerArchipelException e)
        {
            log(e);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return applicationServer;
    }

    public boolean isMasterAlive(IApplicationServer master)
    {
        return false;
    }

    public void removeProcessForMonitoring(FailOverProcess plantProcess)
    {
    }

    /**
     * Because stopMonitorMasterForFailOver joins the monitor thread, this call blocks until that
     * thread has finished its current work and exited.
     */
    public void becomeMaster()
    {
        if (isDebugEnabled()) debug("become MASTER");

        master = true;

        stopMonitorMasterForFailOver();
    }

    public void becomeSlave()
    {
        if (isDebugEnabled()) debug("become SLAVE");

        master = false;
    }

    /**
     * Starts a new monitoring thread on each call. Its name joins the cluster id with the server
     * name and port, for example "...Cluster: 5-host:8080". Calling it twice without
     * stopMonitorMasterForFailOver in between replaces the stored thread reference.
     */
    public void monitorMasterForFailOver()
    {
        long clusterId = AppServer.getInstance().getAppServerClusterId();
        String serverName = AppServer.getInstance().getRegisteredDBObject().getServerName();
        long serverPort = AppServer.getInstance().getRegisteredDBObject().getServerPort();

        monitorMasterForFailOver = new MonitorMasterForFailOver(this);
        monitorMasterForFailOverThread = AbsThreadFactory.getInstance().newThread(monitorMasterForFailOver, "LoadBalancer-Slave-MonitorMaster-Cluster: " + clusterId + "-" + serverName + ":" + serverPort);
        monitorMasterForFailOverThread.start();
    }

    /**
     * First asks the monitor to stop, then joins the thread. An interrupt during the join is
     * swallowed, and the thread reference is cleared either way, so a second call does nothing to
     * the thread.
     */
    private void stopMonitorMasterForFailOver()
    {
        if (monitorMasterForFailOver != null) monitorMasterForFailOver.stop();

        if (monitorMasterForFailOverThread != null)
        {
            try
            {
                monitorMasterForFailOverThread.join();
            }
            catch (InterruptedException e)
            {
            }
            finally
            {
                monitorMasterForFailOverThread = null;
            }
        }

    }

    /**
     * Entry point the master polls. It records the master's heartbeat and the access time before
     * building the reply, so getMasterHeartBeat and getLastSlaveAccessedTime reflect the most
     * recent poll.
     */
    public IHeartBeat getSlaveHeartBeat(IHeartBeat masterHeartBeat)
    {
        this.masterHeartBeat = masterHeartBeat;
        lastSlaveAccessedTime = new Timestamp(System.currentTimeMillis());
        return fillHeartBeat(null);
    }

    public IHeartBeat getMasterHeartBeat()
    {
        return masterHeartBeat;
    }

    public Timestamp getLastSlaveAccessedTime()
    {
        return lastSlaveAccessedTime;
    }

    /**
     * Creates a ProcessExecutor and runs it on its own thread. Rescheduling is enabled only when
     * the start did not come from a client. Under the write lock it starts the thread, prunes
     * every thread that is no longer alive, and then adds the new one. The returned heartbeat
     * therefore already includes the new process's status.
     */
    public IHeartBeat startProcess(Timestamp startedTime, IPlantProcess pp, boolean startedFromClient) throws ServerArchipelException
    {
        if (isDebugEnabled()) debug("START PROCESS pp=" + pp);

        try
        {
            executedProcessesLock.writeLock().lock();
            ProcessExecutor processExecutor = new ProcessExecutor(this, startedTime, pp);
            processExecutor.setRescheduleProcess(!startedFromClient);
            MyProcessExecutor processExecutorThread = new MyProcessExecutor(processExecutor, AbsThreadFactory.getInstance().getNextThreadNamePrefix() + " - ProcessExecutor " + pp.getID());

            processExecutorThread.start();

            for (Iterator<MyProcessExecutor> it = executedProcessesThreadList.iterator(); it.hasNext();)
            {
                MyProcessExecutor thread = it.next();
                if (!thread.isAlive())
                {
                    it.remove();
                }
            }

            executedProcessesThreadList.add(processExecutorThread);

        }
        finally
        {
            executedProcessesLock.writeLock().unlock();
        }

        return fillHeartBeat(null);
    }

    /**
     * Removes the first executor whose plant process id matches, stopping the search at that hit.
     * The kill and interrupt run in the finally block after the write lock is released, so a slow
     * kill does not hold up heartbeats. An id with no match kills nothing but still returns a
     * heartbeat.
     */
    public IHeartBeat killProcess(long plantProcessId)
    {
        if (isDebugEnabled()) debug("killProcess plantProcessId = " + plantProcessId);

        MyProcessExecutor executedProcessesThreadToKill = null;
        boolean continueIt = true;

        try
        {
            executedProcessesLock.writeLock().lock();
            for (Iterator<MyProcessExecutor> it = executedProcessesThreadList.iterator(); continueIt && it.hasNext();)
            {
                MyProcessExecutor executedProcessesThread = it.next();
                if (executedProcessesThread.getProcessExecutor().getPlantProcess().getID() == plantProcessId)
                {
                    executedProcessesThreadToKill = executedProcessesThread;

                    it.remove();
                    continueIt = false;
                }
            }
        }
        finally
        {
            executedProcessesLock.writeLock().unlock();

            if (executedProcessesThreadToKill != null)
            {
                killMyProcessExecutorThread(executedProcessesThreadToKill);
            }
        }
        return fillHeartBeat(null);
    }

    /**
     * Calls kill and then interrupts the thread. Any exception from interrupt is ignored.
     */
    public void killMyProcessExecutorThread(MyProcessExecutor executedProcessesThread)
    {
        executedProcessesThread.kill();

        if (executedProcessesThread != null)
        {
            try
            {
                executedProcessesThread.interrupt();
            }
            catch (Exception e)
            {
            }
        }
    }

    public void startService()
    {
        if (isDebugEnabled()) debug("START Service");
        monitorMasterForFailOver();
    }

    public void stopService()
    {
        if (isDebugEnabled()) debug("STOP Service");

        stopMonitorMasterForFailOver();
    }

    /**
     * Deletes this server's fail-over process rows and then kills, interrupts and removes every
     * executor. All of this happens under the write lock, so heartbeats wait until it is done. A
     * failed row deletion is only logged, and the transaction is still committed.
     */
    public void killAllRunningProcesses()
    {
        Transaction trans = null;

        try
        {
            executedProcessesLock.writeLock().lock();

            try
            {
                trans = TransactionManager.getInstance().getServerTransaction();

                try
                {
                    pdFailOverProcess.removeAllForApplicationServer(trans, actualApplicationServerId);
                }
                catch (ServerArchipelException e)
                {
                    log(e);
                }

                trans.commit();

            }
            finally
            {
                if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);

            }

            for (Iterator<MyProcessExecutor> it = executedProcessesThreadList.iterator(); it.hasNext();)
            {
                MyProcessExecutor executedProcessesThread = it.next();

                executedProcessesThread.kill();

                if (executedProcessesThread != null)
                {
                    try
                    {
                        executedProcessesThread.interrupt();
                    }
                    catch (Exception e)
                    {
                    }
                }

                it.remove();
            }

            // Swaps in a fresh list. The iterator has already removed every entry, so the result
            // is an empty list either way.
            executedProcessesThreadList = new ArrayList<MyProcessExecutor>();
        }
        catch (ServerArchipelException e)
        {
            log(e);
            for (MyProcessExecutor executedProcessesThread : executedProcessesThreadList)
            {
                killMyProcessExecutorThread(executedProcessesThread);
            }
            executedProcessesThreadList = new ArrayList<MyProcessExecutor>();
        }
        finally
        {
            executedProcessesLock.writeLock().unlock();
        }
    }

    /**
     * The stop joins the old monitoring thread before the start creates a new one, so two monitors
     * never run at the same time.
     */
    public void restartService()
    {
        if (isDebugEnabled()) debug("RESTART Service");

        stopService();

        startService();
    }

    public long getActualApplicationServerId()
    {
        return actualApplicationServerId;
    }

    /**
     * Builds an IAppServer proxy for the given server. Every invocation is forwarded through the
     * remote bridge looked up by that server's name and port. If the lookup throws
     * NamingException, the method returns null. The full exception is logged only when debug is
     * on; otherwise a short "not connectable" note with a stack-trace excerpt goes to the
     * exception log.
     */
    public IAppServer getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(IApplicationServer applicationServer)
    {
        IAppServer appServer = null;

        try
        {
            final IRemoteBridge remoteBridge = ProxyAppServerCommon.retreiveRemoteBridge(false, applicationServer.getServerName(), applicationServer.getServerPort());
            IRemoteBridgeClientInvoker invoker = new IRemoteBridgeClientInvoker()
            {

                public RemoteInvocationResult invoke(RemoteInvocation inv) throws Exception
                {
                    return remoteBridge.invoke(inv);
                }

            };

            appServer = (IAppServer) ProxyAppServer.createProxy(IAppServer.class, invoker, null);

        }
        catch (NamingException e)
        {
            if (isDebugEnabled())
            {
                log(e);
            }
            else
                ExceptionHandlerServer.addToLog("\n" + "\t" + applicationServer.getServerName() + "  not connectable" + ABSUtil.getPrintStackTrace(1, 9));
        }

        return appServer;
    }

}
