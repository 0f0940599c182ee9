/*
 * An immutable, serializable snapshot of one process: its ID, start time and running flag as they
 * were when it was built. ProcessExecutor makes a new one on each call, so a snapshot does not
 * follow later changes.
 */
package obvatia.loadbalancer;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A process a server runs: which, since when, and whether it still runs.
 */
public class PlantProcessStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long plantProcessID;
	private final Timestamp startedTime;
	private final boolean running;

	public PlantProcessStatus(long plantProcessID, Timestamp startedTime, boolean running)
	{
		this.plantProcessID = plantProcessID;
		this.startedTime = startedTime;
		this.running = running;
	}

	public long getPlantProcessID()
	{
		return plantProcessID;
	}

	public Timestamp getStartedTime()
	{
		return startedTime;
	}

	public boolean isRunning()
	{
		return running;
	}
}
