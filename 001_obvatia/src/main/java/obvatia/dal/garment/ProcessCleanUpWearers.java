/*
 * Deletes the plant's long-inactive wearers as a scheduled process and writes its progress to a
 * scheduled process log. run reads the day count from the plant setting and turns it into a
 * cut-off date. It lists the matching wearers through getInactiveWearers on the transaction's
 * connection, then handles the wearers one by one. Each wearer is checked for garments, removed
 * and committed, or rolled back on failure. The log is ended whatever happens.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The scheduled clean up of wearers (process 86): the wearers of the plant's customers that have
 * been inactive for more than the days of the plant setting CLEANUPWEARERSDAYS and no longer hold
 * any garment are deleted, each in a commit of its own. A wearer that cannot be deleted is logged
 * and skipped.
 */
public class ProcessCleanUpWearers extends MethodObject {

	/**
	 * Wearers are matched to the plant through their customer's default business unit; parameter 1
	 * is the plant ID, parameter 2 the cut-off date. The order groups the log lines by customer.
	 */
	private static final String SQL_INACTIVE_WEARERS = "select W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, C.CUSTOMERNUMBER "
			+ "from WEARER W, CUSTOMER C, BUSINESSUNIT BU "
			+ "where W.CUSTOMER_ID = C.CUSTOMER_ID and C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
			+ "and BU.PLANT_ID = ? and W.DATEINACTIVE is not null and W.DATEINACTIVE < ? "
			+ "order by C.CUSTOMERNUMBER, W.WEARERNUMBER";

	private final Session session;
	private final transient Transaction trans;
	private final PlantProcess plantProcess;

	private transient IPDWearer pdWearer;

	public ProcessCleanUpWearers(Session session, Transaction trans, PlantProcess plantProcess) {
		super();
		this.session = session;
		this.trans = trans;
		this.plantProcess = plantProcess;
	}

	public void run() throws ServerArchipelException {
		// -1 stands for a process without a log job.
		long absLogProcessJobID = plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1;
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0, absLogProcessJobID,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		try {
			int daysInactive = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "CLEANUPWEARERSDAYS");
			// A setting of zero or less ends the run at once with a level 3 message.
			if (daysInactive <= 0) {
				log.addMessageLinePlusNewLine("System setting CLEANUPWEARERSDAYS is not set; no wearers deleted", 3);
				return;
			}
			// With a setting of 30 the cut-off is today less 30 days; the query's strict less-than
			// leaves out a wearer inactive since exactly that date.
			Date inactiveBefore = new Date(ABSUtil.getDatePlusDays(new java.util.Date(), -daysInactive).getTime());
			ArrayList<Object[]> wearers = getInactiveWearers(inactiveBefore);
			log.addMessageLinePlusNewLine(wearers.size() + " wearers inactive before " + inactiveBefore);
			int removed = 0;
			for (Object[] wearer : wearers) {
				// Row layout from getInactiveWearers: 0 ID, 1 wearer number, 2 name (may be null),
				// 3 customer number.
				long wearerID = ((Long) wearer[0]).longValue();
				String text = "customer " + wearer[3] + ", wearer " + wearer[1] + " " + (wearer[2] == null ? "" : wearer[2]);
				try {
					// A wearer still holding unique garments is only logged, at level 2, and
					// stays.
					if (pdWearer.getNoOfUniqueGarmentsPerWearer(trans, wearerID) > 0) {
						log.addMessageLinePlusNewLine("Not deleted, still holds garments: " + text, 2);
						continue;
					}
					pdWearer.remove(trans, wearerID, false, true);
					// A commit per wearer keeps earlier deletions when a later one fails; the
					// rollback then undoes only the current wearer.
					trans.commit();
					removed++;
				} catch (Exception e) {
					// one wearer that cannot be deleted does not stop the process
					trans.rollback();
					log.addMessageLinePlusNewLine("Not deleted: " + text + ": " + e.getMessage(), 3);
				}
			}
			log.addMessageLinePlusNewLine(removed + " wearers deleted");
		} finally {
			// Runs on the early return and on exceptions too.
			log.end();
		}
	}

	/**
	 * ID, number, name and customer number of the plant's wearers inactive before the date.
	 */
	private ArrayList<Object[]> getInactiveWearers(Date inactiveBefore) throws ServerArchipelException {
		ArrayList<Object[]> wearers = new ArrayList<Object[]>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(SQL_INACTIVE_WEARERS);
			stmt.setLong(1, plantProcess.getPlant().getID());
			stmt.setDate(2, inactiveBefore);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns 2 and 4 are read as long numbers, column 3 as text.
				wearers.add(new Object[] { Long.valueOf(rs.getLong(1)), Long.valueOf(rs.getLong(2)), rs.getString(3), Long.valueOf(rs.getLong(4)) });
			}
		} catch (Exception e) {
			// Any failure in the query goes to the server exception handler.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearers;
	}
}
