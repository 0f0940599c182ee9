/*
 * Extends the slave load balancer with the master's duties. startService marks this server as
 * master, starts an UpdateFailoverMaster on its own thread and plans the scheduled processes at
 * once; stopService stops that runner and waits for its thread. Heart beats are cached per server
 * ID in a map guarded by its own lock. startProcess uses that cache and the list of available
 * servers to pick the least loaded member and reaches it over its remote bridge, falling back to
 * running the process locally.
 */
package obvatia.loadbalancer;

import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.AbsThreadFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The load balancer of the master of a cluster: besides running processes like every slave, it
 * polls the heart beats of the servers of the cluster (UpdateFailoverMaster) and keeps the list
 * of the servers available.
 */
public class LoadBalancerMaster extends LoadBalancerSlave implements IMasterAppServer
{
	private UpdateFailoverMaster updateFailoverMaster;
	private Thread updateFailoverMasterThread;

	/**
	 * Written by updateHeartBeat and read by getHeartBeat, both under the map's lock; a null heart
	 * beat removes the entry.
	 */
	private final Map<Long, IHeartBeat> heartBeats = new HashMap<Long, IHeartBeat>();
	/**
	 * Replaced as a whole by updateListOfAvailableServersInCluster, and never null.
	 */
	private ArrayList<AppServerClusterContent> availableServers = new ArrayList<AppServerClusterContent>();

	public LoadBalancerMaster(long appServerClusterId)
	{
		super(appServerClusterId);
	}

	@Override
	public void startService()
	{
		if (isDebugEnabled())
			debug("START master service");
		becomeMaster();
		updateFailoverMaster = new UpdateFailoverMaster(this);
		updateFailoverMasterThread = AbsThreadFactory.getInstance().newThread(updateFailoverMaster, "LoadBalancer-Master-Cluster: " + getAppServerClusterId());
		updateFailoverMasterThread.start();
		// a server that becomes master (by fail-over) plans the cluster's scheduled processes now, not at the next refresh of its cache
		maintainPlantProcessList();
	}

	@Override
	public void stopService()
	{
		if (isDebugEnabled())
			debug("STOP master service");
		if (updateFailoverMaster != null)
			updateFailoverMaster.stop();
		// Skips the join when stopService runs on the runner's own thread, which would otherwise
		// wait for itself forever.
		if (updateFailoverMasterThread != null && updateFailoverMasterThread != Thread.currentThread())
		{
			try
			{
				// An interrupt while waiting is swallowed, and the thread field is cleared anyway.
				updateFailoverMasterThread.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		updateFailoverMasterThread = null;
	}

	public IHeartBeat fillHeartBeat(ApplicationServer applicationServer)
	{
		// Passes the server on as an IApplicationServer to the inherited slave overload.
		return fillHeartBeat((IApplicationServer) applicationServer);
	}

	/**
	 * Asks the server of the cluster for its heart beat through its remote bridge; null when it
	 * does not answer.
	 */
	public IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat, AppServerClusterContent appServerClusterContent)
	{
		Transaction trans = null;
		try
		{
			ApplicationServer server = new ApplicationServer(appServerClusterContent.getID());
			trans = TransactionManager.getInstance().getServerTransaction();
			// The server's details are loaded from the database so that its bridge can be found.
			// The transaction is released right after and set to null, so that finally does not
			// release it a second time.
			pdApplicationServer.loadInfo(trans, server);
			TransactionManager.getInstance().releaseTransaction(trans);
			trans = null;
			obvatia.bl.session.IAppServer remote = getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(server);
			// Any failure, including a server that does not answer, yields null, and it is logged
			// only when debug is on.
			return (remote == null) ? null : remote.retrieveSlaveHeartBeat(masterHeartBeat);
		}
		catch (Exception e)
		{
			if (isDebugEnabled())
				log(e, "Heart beat of server " + appServerClusterContent.getID());
			return null;
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Hands the process to the available server of the cluster that runs the fewest processes (by
	 * its last heart beat); it runs here when that is this server or the other does not answer.
	 */
	@Override
	public IHeartBeat startProcess(Timestamp startedTime, IPlantProcess pp, boolean startedFromClient) throws ServerArchipelException
	{
		AppServerClusterContent target = null;
		// Picks the first server with the strictly lowest count: counts 3, 1, 1 pick the second.
		// Servers with no cached heart beat or status are left out.
		int fewest = Integer.MAX_VALUE;
		for (AppServerClusterContent server : availableServers)
		{
			IHeartBeat heartBeat = getHeartBeat(server.getID());
			if (heartBeat == null || heartBeat.getStatus() == null)
				continue;
			int running = (heartBeat.getStatus().getPlantProcessStatuses() == null) ? 0 : heartBeat.getStatus().getPlantProcessStatuses().size();
			if (running < fewest)
			{
				fewest = running;
				target = server;
			}
		}
		// When the least loaded server is this one, or no server has a heart beat, the process is
		// started locally below.
		if (target != null && target.getID() != getActualApplicationServerId())
		{
			Transaction trans = null;
			try
			{
				ApplicationServer server = new ApplicationServer(target.getID());
				trans = TransactionManager.getInstance().getServerTransaction();
				pdApplicationServer.loadInfo(trans, server);
				TransactionManager.getInstance().releaseTransaction(trans);
				trans = null;
				obvatia.bl.session.IAppServer remote = getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(server);
				IHeartBeat heartBeat = (remote == null) ? null : remote.startProcess(startedTime, pp, startedFromClient);
				// A null answer or an exception falls through to starting the process here.
				if (heartBeat != null)
				{
					// The returned heart beat replaces the cached one, so the next choice sees the
					// new count.
					updateHeartBeat(target.getID(), heartBeat);
					return heartBeat;
				}
			}
			catch (Exception e)
			{
				log(e, "Process " + pp.getID() + " not started on server " + target.getID());
			}
			finally
			{
				if (trans != null)
					TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		// A ServerArchipelException from the local start goes to the caller.
		IHeartBeat heartBeat = super.startProcess(startedTime, pp, startedFromClient);
		// If the local start returns null, updateHeartBeat removes this server's entry from the
		// cache.
		updateHeartBeat(getActualApplicationServerId(), heartBeat);
		return heartBeat;
	}

	public void updateHeartBeat(long applicationServerId, IHeartBeat heartBeat)
	{
		synchronized (heartBeats)
		{
			if (heartBeat == null)
				heartBeats.remove(applicationServerId);
			else
				heartBeats.put(applicationServerId, heartBeat);
		}
	}

	public IHeartBeat getHeartBeat(long applicationServerId)
	{
		synchronized (heartBeats)
		{
			return heartBeats.get(applicationServerId);
		}
	}

	public void updateListOfAvailableServersInCluster(ArrayList<AppServerClusterContent> availableServers)
	{
		this.availableServers = (availableServers == null) ? new ArrayList<AppServerClusterContent>() : availableServers;
	}

	public ArrayList<AppServerClusterContent> getAvailableServers()
	{
		return availableServers;
	}

	/**
	 * Rereads the scheduled processes of the cluster, so that new or changed ones are planned.
	 */
	public void maintainPlantProcessList()
	{
		// Delegates to the AppServer singleton to reread the scheduled processes.
		AppServer.getInstance().updateServerScheduledProcessesList();
	}
}
