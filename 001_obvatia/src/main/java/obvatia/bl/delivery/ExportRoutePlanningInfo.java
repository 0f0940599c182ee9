/*
 * One SQL query aggregates the plant's delivery notes for the given year and week range. Its rows
 * stream straight into a new UTF-8 file after a header line, without building any objects. Any
 * exception raised while doing this goes to ExceptionHandlerServer.handle. The finally block
 * closes the result set and statement, then the writer, then ends progress. Each step is guarded
 * by a null check, so a failure before a resource exists causes no second error.
 */
package obvatia.bl.delivery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Exports what route planning needs of the weeks of a year: per route, week, stop and customer
 * the number of deliveries (delivery notes that are not cancelled) and the quantity delivered,
 * as rows separated by ';' in ROUTEPLANNING_year_minWeek_maxWeek.CSV in the directory of system
 * setting ROUTEPLANNINGEXPORTDIR.
 */
public class ExportRoutePlanningInfo extends MethodObject {

	private static final Logger logger = Logger.getLogger(ExportRoutePlanningInfo.class);

	private final Session session;
	private final Transaction trans;

	public ExportRoutePlanningInfo(Session session, Transaction trans) {
		super();
		this.session = session;
		this.trans = trans;
	}

	/**
	 * Week bounds are inclusive through SQL between, e.g. minWeek 10 and maxWeek 12 take weeks 10,
	 * 11 and 12 and name the file ROUTEPLANNING_year_10_12.CSV. No check puts minWeek below
	 * maxWeek; reversed bounds match no rows and leave a file with only its header.
	 */
	public void doExport(CallbackObject pl, int year, int minWeek, int maxWeek) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Writer writer = null;
		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
			}
			// Read from the plant of the session's current business unit, the same plant whose
			// routes the query selects through the first parameter.
			String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROUTEPLANNINGEXPORTDIR");
			File file = new File(dir, "ROUTEPLANNING_" + year + "_" + minWeek + "_" + maxWeek + ".CSV");
			// Opened without append, so rerunning the same year and weeks replaces the earlier
			// file.
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			// Header columns are in the order the query returns its eight values.
			writer.write("ROUTENUMBER;YEAR;WEEK;STOPNUMBER;CUSTOMERNUMBER;CUSTOMERNAME;DELIVERIES;QUANTITY\r\n");
			// The left outer join keeps notes without lines; such a note still counts as a
			// delivery and adds 0 through nvl. count(distinct) is needed because the join repeats
			// a note once per line, e.g. a note with three lines gives three joined rows but one
			// delivery. nvl(-1) makes a note without status compare as -1 instead of being dropped
			// because the not in test would be unknown.
			stmt = trans.getConnection().prepareStatement("select R.ROUTENUMBER, PN.YEAR, PN.WEEK, PN.STOPNUMBER, C.CUSTOMERNUMBER, C.NAME, "
					+ "count(distinct PN.PACKINGNOTE_ID), sum(nvl(PNL.DELIVEREDAMOUNT, 0)) "
					+ "from PACKINGNOTE PN join ROUTE R on R.ROUTE_ID = PN.ROUTE_ID "
					+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
					+ "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
					+ "left outer join PACKINGNOTELINE PNL on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
					+ "where R.PLANT_ID = ? and PN.YEAR = ? and PN.WEEK between ? and ? "
					+ "and nvl(PN.STATUS_ID, -1) not in (select STATUS_ID from STATUS where STATUSTYPE = ? and CODE = ?) "
					+ "group by R.ROUTENUMBER, PN.YEAR, PN.WEEK, PN.STOPNUMBER, C.CUSTOMERNUMBER, C.NAME "
					+ "order by R.ROUTENUMBER, PN.YEAR, PN.WEEK, PN.STOPNUMBER, C.CUSTOMERNUMBER");
			// Parameters are bound in the order of the question marks: plant, year, the two week
			// bounds, then status type and code.
			int idx = 1;
			stmt.setLong(idx++, session.getCurrentBusinessUnit().getPlant().getID());
			stmt.setInt(idx++, year);
			stmt.setInt(idx++, minWeek);
			stmt.setInt(idx++, maxWeek);
			// Type and code select the one status whose notes the subquery leaves out.
			stmt.setString(idx++, "PN");
			stmt.setString(idx++, "40");
			rs = stmt.executeQuery();
			// Counts data rows only, header excluded, for the log line.
			int rows = 0;
			while (rs.next()) {
				// The customer name is the only free text: null becomes empty and ';' a space,
				// e.g. "A;B" is written as "A B".
				String name = rs.getString(6);
				// getInt and getLong return 0 for SQL NULL, so no numeric column is ever written
				// empty.
				writer.write(rs.getInt(1) + ";" + rs.getInt(2) + ";" + rs.getInt(3) + ";" + rs.getInt(4) + ";" + rs.getLong(5) + ";"
						+ (name == null ? "" : name.replace(';', ' ')) + ";" + rs.getLong(7) + ";" + rs.getLong(8) + "\r\n");
				rows++;
			}
			logger.info(rows + " route planning rows exported to " + file.getPath());
			if (proxyPL != null) {
				proxyPL.setMessage(file.getPath());
			}
		} catch (Exception e) {
			// Every exception of the try block, SQL and I/O ones included, is passed to
			// ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Result set and statement are closed in every outcome and before the writer; both can
			// still be null when the failure came earlier.
			DbUtils.close(rs, stmt);
			if (writer != null) {
				try {
					// A close failure is only logged, so it cannot replace an earlier exception or
					// keep progress from being ended.
					writer.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			if (proxyPL != null) {
				// Ended last, after the file is closed, on success and on failure alike.
				proxyPL.endProcess(session);
			}
		}
	}
}
