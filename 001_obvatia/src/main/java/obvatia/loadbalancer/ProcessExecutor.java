/*
 * run marks the executor as running, registers the process for failover updates and runs it
 * through a TaskScheduledProcess built from it. Any fault, whether thrown or left on the task, is
 * logged to the load balancer. The finally block always clears the flag, removes the failover
 * registration and asks the master to refresh, so the master also learns of a run that failed.
 */
package obvatia.loadbalancer;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;

import java.sql.Timestamp;

/**
 * Runs one scheduled process handed to this server by the load balancer.
 */
public class ProcessExecutor implements Runnable
{
	private final ILoadBalancerAppServer loadBalancer;
	private final Timestamp startedTime;
	private final IPlantProcess plantProcess;
	/**
	 * True by default. It must be set before run starts, because run copies it into the task.
	 */
	private boolean rescheduleProcess = true;
	/**
	 * Volatile because other threads read it through getPlantProcessStatus while run sets and
	 * clears it.
	 */
	private volatile boolean running = false;
	private volatile TaskScheduledProcess task;

	public ProcessExecutor(ILoadBalancerAppServer loadBalancer, Timestamp startedTime, IPlantProcess plantProcess)
	{
		this.loadBalancer = loadBalancer;
		this.startedTime = startedTime;
		this.plantProcess = plantProcess;
	}

	/**
	 * Whether the process is planned again after this run (not for a start from a client).
	 */
	public void setRescheduleProcess(boolean rescheduleProcess)
	{
		this.rescheduleProcess = rescheduleProcess;
	}

	public IPlantProcess getPlantProcess()
	{
		return plantProcess;
	}

	public PlantProcessStatus getPlantProcessStatus()
	{
		return new PlantProcessStatus(plantProcess.getID(), startedTime, running);
	}

	public void run()
	{
		running = true;
		// while it runs, the process is recorded as running on this server (FAILOVERPROCESS)
		AppServer.getInstance().addProcessForUpdateFailover(plantProcess);
		try
		{
			// The cast needs the IPlantProcess to be a PlantProcess. Otherwise the
			// ClassCastException is caught and logged below, and the finally block still runs.
			task = new TaskScheduledProcess((PlantProcess) plantProcess, null, null, null);
			task.setRescheduleProcess(rescheduleProcess);
			task.run();
			if (task.getException() != null)
				loadBalancer.log(task.getException(), "Process " + plantProcess.getID());
		}
		catch (Exception e)
		{
			loadBalancer.log(e, "Process " + plantProcess.getID());
		}
		finally
		{
			running = false;
			AppServer.getInstance().removeProcessForUpdateFailover(plantProcess);
			loadBalancer.informMasterForRefresh(true, false);
		}
	}
}
