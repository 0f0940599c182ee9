/*
 * A serializable status record that a server fills in and the master reads. LoadBalancerMaster
 * counts the entries of the process list to find the least loaded server.
 */
package obvatia.loadbalancer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The state of a server in a heart beat: 3 running, 4 its application server gone; whether the
 * master is to reread the plant processes or the servers of the cluster; the processes it runs.
 */
public class HeartBeatStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int applicationServerStatus;
	private boolean plantProcessListNeedsRefresh;
	private boolean slaveListNeedsRefresh;
	/**
	 * Starts empty, but the setter accepts null, so readers check for null; LoadBalancerMaster
	 * counts a null list as zero processes.
	 */
	private ArrayList<PlantProcessStatus> plantProcessStatuses = new ArrayList<PlantProcessStatus>();

	public int getApplicationServerStatus()
	{
		return applicationServerStatus;
	}

	public void setApplicationServerStatus(int applicationServerStatus)
	{
		this.applicationServerStatus = applicationServerStatus;
	}

	public boolean isPlantProcessListNeedsRefresh()
	{
		return plantProcessListNeedsRefresh;
	}

	public void setPlantProcessListNeedsRefresh(boolean plantProcessListNeedsRefresh)
	{
		this.plantProcessListNeedsRefresh = plantProcessListNeedsRefresh;
	}

	public boolean isSlaveListNeedsRefresh()
	{
		return slaveListNeedsRefresh;
	}

	public void setSlaveListNeedsRefresh(boolean slaveListNeedsRefresh)
	{
		this.slaveListNeedsRefresh = slaveListNeedsRefresh;
	}

	public ArrayList<PlantProcessStatus> getPlantProcessStatuses()
	{
		return plantProcessStatuses;
	}

	public void setPlantProcessStatuses(ArrayList<PlantProcessStatus> plantProcessStatuses)
	{
		this.plantProcessStatuses = plantProcessStatuses;
	}
}
