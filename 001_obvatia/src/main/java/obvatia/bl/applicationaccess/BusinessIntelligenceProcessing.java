/*
 * Computes per-customer revenue figures for one plant as a scheduled process and writes progress
 * and errors to a ScheduledProcessLogFile. The run first checks the plant's licence for the
 * module. It then works inside the caller's transaction, deleting the current week's rows and
 * inserting fresh ones from invoice data with one insert-select. Nothing here commits, so the
 * caller's transaction decides whether the rows are kept.
 */
package obvatia.bl.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The business intelligence figures of a plant (module BUSINESSINTELLIGENCE).
 */
public class BusinessIntelligenceProcessing extends MethodObject {

	public BusinessIntelligenceProcessing() {
		super();
	}

	/**
	 * The revenue growth of the plant's customers: per customer the invoiced revenue (excluding
	 * VAT) of the last 52 weeks, that of the 52 weeks before and the growth in percent, kept for
	 * the week of the run in REVENUEGROWTH (a rerun in the same week replaces the week's figures).
	 */
	public void runRevenueGrowthProcess(Transaction trans, PlantProcess plantProcess) throws ServerArchipelException {
		// Falls back to -1 when the plant process has no job attached; the log is created either
		// way.
		long absLogProcessJobID = plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1;
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0, absLogProcessJobID,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		// Returns before any database work when the module is not licensed, and still ends the log
		// first.
		if (!AppServer.getInstance().hasModule(plantProcess.getPlant().getCode(), "BUSINESSINTELLIGENCE")) {
			log.addMessageLinePlusNewLine("Module BUSINESSINTELLIGENCE is not licensed; no revenue growth calculated", 3);
			log.end();
			return;
		}
		Calendar calendar = Calendar.getInstance();
		Timestamp now = new Timestamp(calendar.getTimeInMillis());
		int year = ABSUtil.getYearNumberOfWeek(calendar.getTime());
		int week = ABSUtil.getWeekNumber(calendar.getTime());
		// Going back 52 weeks twice sets the bounds: yearAgo is now minus 364 days and twoYearsAgo
		// is now minus 728 days. The current period is then [yearAgo, now) and the previous one
		// [twoYearsAgo, yearAgo).
		calendar.add(Calendar.WEEK_OF_YEAR, -52);
		Timestamp yearAgo = new Timestamp(calendar.getTimeInMillis());
		calendar.add(Calendar.WEEK_OF_YEAR, -52);
		Timestamp twoYearsAgo = new Timestamp(calendar.getTimeInMillis());
		long plantID = plantProcess.getPlant().getID();
		PreparedStatement stmt = null;
		try {
			// The delete is keyed only on plant, year and week, so every customer row of that week
			// is removed, including customers that receive no new row.
			stmt = trans.getConnection().prepareStatement("delete from REVENUEGROWTH where PLANT_ID = ? and \"YEAR\" = ? and WEEK = ?");
			stmt.setLong(1, plantID);
			stmt.setInt(2, year);
			stmt.setInt(3, week);
			stmt.executeUpdate();
			// Closed here because stmt is reused for the insert; the finally block closes only the
			// last statement.
			DbUtils.close(stmt);
			// Growth is (REVENUE - PREVIOUSREVENUE) * 100 / PREVIOUSREVENUE, rounded to two
			// places, and is null when the previous revenue is 0. Example: 1,500 now against 1,200
			// before gives 25.00. Only invoices that have a bill-to customer, come from business
			// units of the plant and fall within the two-year window are counted.
			stmt = trans.getConnection().prepareStatement("insert into REVENUEGROWTH (PLANT_ID, CUSTOMER_ID, \"YEAR\", WEEK, REVENUE, PREVIOUSREVENUE, "
					+ "GROWTHPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP) "
					+ "select ?, x.CUSTOMER_ID, ?, ?, x.REVENUE, x.PREVIOUSREVENUE, "
					+ "case when x.PREVIOUSREVENUE = 0 then null else round((x.REVENUE - x.PREVIOUSREVENUE) * 100 / x.PREVIOUSREVENUE, 2) end, ?, ? "
					+ "from (select ih.BILLTOCUSTOMER_LINK_ID CUSTOMER_ID, "
					+ "sum(case when ih.INVOICEDATE >= ? then ih.TOTALAMOUNTEXCLVAT else 0 end) REVENUE, "
					+ "sum(case when ih.INVOICEDATE < ? then ih.TOTALAMOUNTEXCLVAT else 0 end) PREVIOUSREVENUE "
					+ "from INVOICEHEADER ih, BUSINESSUNIT bu where ih.INVOICEBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ? "
					+ "and ih.INVOICEDATE >= ? and ih.INVOICEDATE < ? and ih.BILLTOCUSTOMER_LINK_ID is not null "
					+ "group by ih.BILLTOCUSTOMER_LINK_ID) x");
			// Parameters are bound in placeholder order. First come the outer select's plant,
			// year, week, user and timestamp. Then yearAgo twice, for the two sums, the plant
			// again for the join filter, and finally the window bounds twoYearsAgo and now.
			int index = 1;
			stmt.setLong(index++, plantID);
			stmt.setInt(index++, year);
			stmt.setInt(index++, week);
			stmt.setLong(index++, trans.getSysUserID());
			stmt.setTimestamp(index++, now);
			stmt.setTimestamp(index++, yearAgo);
			stmt.setTimestamp(index++, yearAgo);
			stmt.setLong(index++, plantID);
			stmt.setTimestamp(index++, twoYearsAgo);
			stmt.setTimestamp(index++, now);
			// The update count equals the number of inserted rows, which is one per customer with
			// invoices in the window.
			int customers = stmt.executeUpdate();
			log.addMessageLinePlusNewLine("Revenue growth of week " + week + " of " + year + " calculated for " + customers + " customers");
		} catch (Exception e) {
			log.addMessageLinePlusNewLine("Revenue growth not calculated: " + e.getMessage(), 3);
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			log.end();
		}
	}
}
