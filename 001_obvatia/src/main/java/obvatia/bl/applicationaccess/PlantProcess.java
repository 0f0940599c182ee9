/*
 * Schedules one Process for one plant. It holds the pre, scheduled and post DatabaseScript, the
 * cluster and servers involved, the status, last run and log job, and the time the process is next
 * due. computeScheduledDateTime moves the due time forward past now in whole steps of
 * millisecondsScheduledProcessFrequency. The no-arg form stores its result in scheduledDateTime,
 * and the next call starts from that value.
 */
package obvatia.bl.applicationaccess;

import obvatia.loadbalancer.IPlantProcess;
import java.util.Calendar;
import obvatia.bl.database.DatabaseScript;

import java.util.Date;

import java.sql.Timestamp;
import obvatia.bl.plant.Plant;

import obvatia.bl.PersistentObject;

public class PlantProcess extends PersistentObject implements IPlantProcess {

	private static final long serialVersionUID = 1L;

	public PlantProcess() {
		super();
	}

	public PlantProcess(long id) {
		this();
		setID(id);
	}

	private Plant plant;
	private int status;
	private AbsLogProcessJob absLogProcessJob;
	private Timestamp lastRun;
	private Process process;
	private AppServerCluster appServerCluster;
	private ApplicationServer processedByAppSrv;
	private DatabaseScript preScript;
	private DatabaseScript scheduledScript;
	private DatabaseScript postScript;
	/**
	 * Not read by the schedule computation, which uses only millisecondsScheduledProcessFrequency.
	 */
	private int frequency;
	private boolean active;
	private ApplicationServer applicationServer;
	private Timestamp scheduledDateTime;
	/**
	 * The step in milliseconds between runs; a value of zero or less means one day in
	 * computeScheduledDateTime.
	 */
	private long millisecondsScheduledProcessFrequency;
	/**
	 * Only its hour, minute and second are used, and only while scheduledDateTime is null.
	 */
	private Date startTime;

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public AbsLogProcessJob getAbsLogProcessJob() {
		return absLogProcessJob;
	}

	public void setAbsLogProcessJob(AbsLogProcessJob absLogProcessJob) {
		this.absLogProcessJob = absLogProcessJob;
	}

	public Timestamp getLastRun() {
		return lastRun;
	}

	public void setLastRun(Timestamp lastRun) {
		this.lastRun = lastRun;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}

	public ApplicationServer getProcessedByAppSrv() {
		return processedByAppSrv;
	}

	public void setProcessedByAppSrv(ApplicationServer processedByAppSrv) {
		this.processedByAppSrv = processedByAppSrv;
	}

	public DatabaseScript getPreScript() {
		return preScript;
	}

	public void setPreScript(DatabaseScript preScript) {
		this.preScript = preScript;
	}

	public DatabaseScript getScheduledScript() {
		return scheduledScript;
	}

	public void setScheduledScript(DatabaseScript scheduledScript) {
		this.scheduledScript = scheduledScript;
	}

	public DatabaseScript getPostScript() {
		return postScript;
	}

	public void setPostScript(DatabaseScript postScript) {
		this.postScript = postScript;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public Timestamp getScheduledDateTime() {
		return scheduledDateTime;
	}

	public void setScheduledDateTime(Timestamp scheduledDateTime) {
		this.scheduledDateTime = scheduledDateTime;
	}

	public long getMillisecondsScheduledProcessFrequency() {
		return millisecondsScheduledProcessFrequency;
	}

	public void setMillisecondsScheduledProcessFrequency(long millisecondsScheduledProcessFrequency) {
		this.millisecondsScheduledProcessFrequency = millisecondsScheduledProcessFrequency;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	/**
	 * 24 hours in milliseconds, which is 86,400,000.
	 */
	private static final long ONE_DAY = 24L * 60L * 60L * 1000L;

	/**
	 * The next time after now that the process is due: from its scheduled time (or, when it has
	 * none, today at its start time) on, one frequency (one day when it has none) after another.
	 */
	public Timestamp computeScheduledDateTime(Calendar now) {
		long step = millisecondsScheduledProcessFrequency > 0 ? millisecondsScheduledProcessFrequency : ONE_DAY;
		Calendar next = Calendar.getInstance();
		if (scheduledDateTime != null) {
			// A stored time is used as the base unchanged, so a time still ahead of now is
			// returned as it is.
			next.setTimeInMillis(scheduledDateTime.getTime());
		} else {
			// Without a stored time, the base is today in the default time zone, moved to the
			// start time's clock time.
			next.setTimeInMillis(now.getTimeInMillis());
			if (startTime != null) {
				Calendar start = Calendar.getInstance();
				start.setTime(startTime);
				next.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));
				next.set(Calendar.MINUTE, start.get(Calendar.MINUTE));
				next.set(Calendar.SECOND, start.get(Calendar.SECOND));
			}
			// Zeroing the milliseconds puts the base on a whole second. With no start time the
			// base is now truncated, which is never after now, so at least one step is always
			// added.
			next.set(Calendar.MILLISECOND, 0);
		}
		long time = next.getTimeInMillis();
		if (time <= now.getTimeInMillis()) {
			// Integer division plus one gives the smallest step count that lands strictly after
			// now. With base 08:00 and a one-hour step, now 10:30 gives 2 + 1 = 3 steps, so 11:00;
			// now exactly 10:00 also gives 3 steps, so 11:00 and never now itself.
			long steps = (now.getTimeInMillis() - time) / step + 1;
			time += steps * step;
		}
		return new Timestamp(time);
	}

	/**
	 * The next time the process is due from now, kept as its scheduled time (the server stores it when it
	 * plans a process whose time has passed).
	 */
	public Timestamp computeScheduledDateTime() {
		// Overwrites scheduledDateTime, so later calls start from this result and return it for as
		// long as it is still ahead of now.
		scheduledDateTime = computeScheduledDateTime(Calendar.getInstance());
		return scheduledDateTime;
	}

	/**
	 * The process, its plant and when it is scheduled, for the log.
	 */
	public String smallInfo() {
		// Missing parts become empty strings, so a process with no plant and no schedule gives
		// 'Description [] '.
		return (process != null ? process.getDescription() : "") + " [" + (plant != null ? plant.getCode() : "") + "] "
				+ (scheduledDateTime != null ? scheduledDateTime.toString() : "");
	}

	/**
	 * A process of a plant runs in a session of a business unit of that plant.
	 */
	public boolean requiresBusinessUnitInSession() {
		// False only when no plant is set.
		return plant != null;
	}

}
