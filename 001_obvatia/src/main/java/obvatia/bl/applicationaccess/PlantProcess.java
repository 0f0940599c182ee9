package obvatia.bl.applicationaccess;

import obvatia.bl.database.DatabaseScript;

import java.util.Date;

import java.sql.Timestamp;
import obvatia.bl.plant.Plant;

import obvatia.bl.PersistentObject;

public class PlantProcess extends PersistentObject {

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
	private int frequency;
	private boolean active;
	private ApplicationServer applicationServer;
	private Timestamp scheduledDateTime;
	private long millisecondsScheduledProcessFrequency;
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

}
