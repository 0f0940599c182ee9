/*
 * Built for each run with a Transaction and the PlantProcess to clean up for, whose process and
 * plant must both be set. run opens the process log and settles how many days to keep. It then
 * deletes the older log jobs in the given transaction and writes the count before ending the log.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;
import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJob;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The scheduled clean up of the process logs of a plant: the log jobs (with their parts and
 * lines) older than the days of the system setting CLEANUPLOGSDAYS are deleted.
 */
public class ProcessCleanUpLogs extends MethodObject {

	/** The days the logs are kept when the plant has no CLEANUPLOGSDAYS setting. */
	private static final int DEFAULT_DAYS_KEPT = 30;

	private final transient Transaction trans;
	private final PlantProcess plantProcess;

	private transient IPDAbsLogProcessJob pdAbsLogProcessJob;

	public ProcessCleanUpLogs(Transaction trans, PlantProcess plantProcess) {
		super();
		this.trans = trans;
		this.plantProcess = plantProcess;
	}

	public void run() throws ServerArchipelException {
		// -1 stands for no current log job; the same ID goes to both the log file and the removal
		// call.
		long absLogProcessJobID = plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1;
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0, absLogProcessJobID,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		int daysKept = DEFAULT_DAYS_KEPT;
		try {
			// Any failure to read the setting is only logged, and the 30-day default stays.
			daysKept = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "CLEANUPLOGSDAYS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "System setting CLEANUPLOGSDAYS not found, the logs of the last " + DEFAULT_DAYS_KEPT + " days are kept");
		}
		// A setting of zero or less also falls back to 30 days, so the cutoff always lies at least
		// one day in the past.
		if (daysKept <= 0) {
			daysKept = DEFAULT_DAYS_KEPT;
		}
		Timestamp before = new Timestamp(ABSUtil.getDatePlusDays(new java.util.Date(), -daysKept).getTime());
		int removed = pdAbsLogProcessJob.removeLogProcessJobsBefore(trans, plantProcess.getPlant().getID(), before, absLogProcessJobID);
		log.addMessageLinePlusNewLine(removed + " process logs older than " + daysKept + " days deleted");
		// Ends the log only after the count line is written.
		log.end();
	}
}
