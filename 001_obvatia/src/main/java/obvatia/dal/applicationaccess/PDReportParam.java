/*
 * Stores and loads the parameters of report runs in REPORTPARAM, where one run is many rows
 * sharing the same REPORTPARAM_ID. createReportParams allocates one ID per run and numbers its
 * rows through SEQUENCENUMBER. deleteReportParams removes a run by that ID, and cleanUpReportParam
 * removes every row older than DAYS_TO_KEEP days. COLUMNS is shared by CREATE and LOAD, so the
 * bind order in createReportParams and the read order in loadInfo both follow it and must change
 * with it.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The parameters of report runs: every row of a run has the run's ID (REPORTPARAM_ID) and its own
 * SEQUENCENUMBER; the reports select their rows by the run ID.
 */
@Repository
public class PDReportParam extends PersistenceDelegate<ReportParam> implements IPDReportParam {

	/**
	 * The order matters: binding and reading go by position, so moving a name here silently swaps
	 * values between columns.
	 */
	private static final String COLUMNS = "STRING_VALUE, NUMBER1_VALUE, NUMBER4_VALUE, STRING2_VALUE, DATE1_VALUE, DATE2_VALUE, NUMBER2_VALUE, STRING1_VALUE, STRING3_VALUE, NUMBER7_VALUE, NUMBER3_VALUE, NUMBER5_VALUE, NUMBER6_VALUE, COPYNUMBER, NUMBER_VALUE, DATE5_VALUE, NUMBER8_VALUE, NUMBER9_VALUE, STRING4_VALUE, STRING5_VALUE, STRING6_VALUE, STRING7_VALUE, STRING8_VALUE, DATE_VALUE, DATE3_VALUE, DATE4_VALUE";

	/** Runs older than this many days are removed by the clean up. */
	private static final int DAYS_TO_KEEP = 1;

	public PDReportParam() {
		// 30 placeholders: run ID, sequence number, the 26 names in COLUMNS, user and timestamp.
		CREATE = "insert into REPORTPARAM (REPORTPARAM_ID, SEQUENCENUMBER, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(30) + ")";
		LOAD = "select " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP from REPORTPARAM where REPORTPARAM_ID = ? order by SEQUENCENUMBER";
		REMOVE = "delete from REPORTPARAM where REPORTPARAM_ID = ? ";
		TABLENAME = "REPORTPARAM";
		TABLENAME_ID = "REPORTPARAM_ID";
	}

	/**
	 * Stores the parameters as one run and returns the run's ID.
	 */
	public long createReportParams(Transaction trans, ArrayList parameters) throws ServerArchipelException {
		PreparedStatement stmt = null;
		// Stays -1 only if the ID allocation itself fails and the error handler returns.
		long runID = -1;
		try {
			Connection con = trans.getConnection();
			// One ID for the whole run, allocated once before the loop.
			runID = getTableNextID(con, "REPORTPARAM");
			stmt = con.prepareStatement(CREATE);
			// Example: three parameters are inserted as (run, 1), (run, 2) and (run, 3). An empty
			// list inserts nothing but still returns a fresh run ID.
			int sequence = 1;
			for (Object o : parameters) {
				// Elements must be ReportParam; anything else throws ClassCastException, which the
				// catch passes to the error handler after any earlier rows have been inserted.
				ReportParam p = (ReportParam) o;
				int idx = 1;
				stmt.setLong(idx++, runID);
				stmt.setInt(idx++, sequence++);
				stmt.setString(idx++, p.getStringValue());
				stmt.setLong(idx++, p.getNumber1Value());
				stmt.setLong(idx++, p.getNumber4Value());
				stmt.setString(idx++, p.getStringValue2());
				stmt.setDate(idx++, p.getDateValue1());
				stmt.setDate(idx++, p.getDateValue2());
				stmt.setLong(idx++, p.getNumber2Value());
				stmt.setString(idx++, p.getStringValue1());
				stmt.setString(idx++, p.getStringValue3());
				stmt.setDouble(idx++, p.getNumber7Value());
				stmt.setDouble(idx++, p.getNumber3Value());
				stmt.setDouble(idx++, p.getNumber5Value());
				stmt.setDouble(idx++, p.getNumber6Value());
				stmt.setInt(idx++, p.getCopyNumber());
				stmt.setLong(idx++, p.getNumberValue());
				stmt.setDate(idx++, p.getDateValue5());
				stmt.setLong(idx++, p.getNumber8Value());
				stmt.setLong(idx++, p.getNumber9Value());
				stmt.setString(idx++, p.getStringValue4());
				stmt.setString(idx++, p.getStringValue5());
				stmt.setString(idx++, p.getStringValue6());
				stmt.setString(idx++, p.getStringValue7());
				stmt.setString(idx++, p.getStringValue8());
				stmt.setDate(idx++, p.getDateValue());
				stmt.setDate(idx++, p.getDateValue3());
				stmt.setDate(idx++, p.getDateValue4());
				// The user comes from the transaction, not from the parameter.
				stmt.setLong(idx++, trans.getSysUserID());
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
				// Every parameter object ends up with the run ID rather than a row ID, since the
				// rows of a run differ only by SEQUENCENUMBER.
				p.setID(runID);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return runID;
	}

	public void deleteReportParams(Transaction trans, long reportRunID) throws ServerArchipelException {
		// REMOVE matches on REPORTPARAM_ID alone, so every row of the run is deleted.
		remove(trans, reportRunID);
	}

	/**
	 * Removes the runs that are older than a day.
	 */
	public void cleanUpReportParam(Transaction trans) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("delete from REPORTPARAM where TIMESTAMP < ?");
			// DAYS_TO_KEEP * 24L * 3600L * 1000L is 86,400,000 ms for one day. The long factors
			// keep larger values from overflowing int, as 25 days (2,160,000,000 ms) would. Rows
			// are judged by TIMESTAMP, which holds their insert time.
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis() - DAYS_TO_KEEP * 24L * 3600L * 1000L));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Loads the first parameter row of the run.
	 */
	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ReportParam p) throws Exception {
		stmt.setLong(1, p.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD orders by SEQUENCENUMBER and only the first row is read, so the object gets the
			// values of sequence 1 and the run's other rows are ignored.
			int idx = 1;
			p.setStringValue(rs.getString(idx++));
			p.setNumber1Value(rs.getLong(idx++));
			p.setNumber4Value(rs.getLong(idx++));
			p.setStringValue2(rs.getString(idx++));
			p.setDateValue1(rs.getDate(idx++));
			p.setDateValue2(rs.getDate(idx++));
			p.setNumber2Value(rs.getLong(idx++));
			p.setStringValue1(rs.getString(idx++));
			p.setStringValue3(rs.getString(idx++));
			p.setNumber7Value(rs.getDouble(idx++));
			p.setNumber3Value(rs.getDouble(idx++));
			p.setNumber5Value(rs.getDouble(idx++));
			p.setNumber6Value(rs.getDouble(idx++));
			p.setCopyNumber(rs.getInt(idx++));
			p.setNumberValue(rs.getLong(idx++));
			p.setDateValue5(rs.getDate(idx++));
			p.setNumber8Value(rs.getLong(idx++));
			p.setNumber9Value(rs.getLong(idx++));
			p.setStringValue4(rs.getString(idx++));
			p.setStringValue5(rs.getString(idx++));
			p.setStringValue6(rs.getString(idx++));
			p.setStringValue7(rs.getString(idx++));
			p.setStringValue8(rs.getString(idx++));
			p.setDateValue(rs.getDate(idx++));
			p.setDateValue3(rs.getDate(idx++));
			p.setDateValue4(rs.getDate(idx++));
			p.setSystemUserID(rs.getLong(idx++));
			p.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

}
