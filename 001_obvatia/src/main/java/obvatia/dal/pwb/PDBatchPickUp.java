/*
 * Maps BatchPickUp objects to BATCHPICKUP rows and works out pick-up dates for batches. create and
 * store share bind, which relies on CREATE and STORE both putting the ID in the fifth and last
 * placeholder. determinePickUpDateForBPU reads a stored date, the batch date and the customer's
 * delivery days through the transaction's connection, then walks the calendar forward in Java.
 * determineDayDescriptionsForBPU gives day names in the same day-number order.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.BatchPickUp;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of BatchPickUp: the rows of table BATCHPICKUP, the date a batch is picked up.
 */
@Repository
public class PDBatchPickUp extends PersistenceDelegate<BatchPickUp> implements IPDBatchPickUp {

	public PDBatchPickUp() {
		TABLENAME = "BATCHPICKUP";
		TABLENAME_ID = "BATCHPICKUP_ID";
		// BATCHPICKUP_ID is listed last, unlike in LOAD, so the insert columns match STORE's set
		// columns followed by its where ID.
		CREATE = "insert into BATCHPICKUP (BATCH_ID, PICKUPDATE, SYSTEMUSER_ID, TIMESTAMP, BATCHPICKUP_ID) values (" + getParams(5) + ")";
		LOAD = "select BATCHPICKUP_ID, BATCH_ID, PICKUPDATE, SYSTEMUSER_ID, TIMESTAMP from BATCHPICKUP where BATCHPICKUP_ID = ?";
		STORE = "update BATCHPICKUP set BATCH_ID = ?, PICKUPDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHPICKUP_ID = ?";
		REMOVE = "delete from BATCHPICKUP where BATCHPICKUP_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, BatchPickUp obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID, which obj already holds, so reading starts at column 2.
			long batchID = rs.getLong(2);
			// getLong returns 0 for SQL NULL, so wasNull decides: a NULL BATCH_ID gives a null
			// batch rather than a Batch with ID 0.
			obj.setBatch(rs.wasNull() ? null : new Batch(batchID));
			obj.setPickUpDate(rs.getDate(3));
			obj.setSystemUserID(rs.getLong(4));
			obj.setTimestamp(rs.getTimestamp(5));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, BatchPickUp obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "BATCHPICKUP");
		// The new ID is returned but is not set on obj here; bind only sets obj's timestamp.
		bind(stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, BatchPickUp obj, long sysUserID) throws Exception {
		bind(stmt, obj, sysUserID, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Binds the same five placeholders for insert and update, with the ID in position 5 for both.
	 */
	private void bind(PreparedStatement stmt, BatchPickUp obj, long sysUserID, long id) throws SQLException {
		if (obj.getBatch() != null) {
			stmt.setLong(1, obj.getBatch().getID());
		} else {
			// A missing batch or date is written as a typed SQL NULL.
			stmt.setNull(1, Types.NUMERIC);
		}
		if (obj.getPickUpDate() != null) {
			stmt.setDate(2, obj.getPickUpDate());
		} else {
			stmt.setNull(2, Types.DATE);
		}
		stmt.setLong(3, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(4, now);
		stmt.setLong(5, id);
		// obj takes exactly the timestamp written to the row. This happens before the statement
		// runs, so a failed write still leaves the new value on obj.
		obj.setTimestamp(now);
	}

	@Override
	public void removeBatchPickUpForBatch(Transaction trans, long batchID) throws ServerArchipelException {
		// Removes pick-ups by their BATCH_ID column, not by their own ID, so every pick-up of the
		// batch is targeted.
		removeRecords(trans, "BATCHPICKUP", "BATCH_ID", batchID);
	}

	/**
	 * The pick-up date of the batch: the one stored for it, else the first delivery day of the
	 * customer after the batch date (DAYNUMBER 1 is Monday); null when the customer has no
	 * delivery days.
	 */
	@Override
	public Date determinePickUpDateForBPU(Transaction trans, long batchID, long customerLinkID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date batchDate = null;
		HashSet<Integer> deliveryDays = new HashSet<Integer>();
		try {
			Connection conn = trans.getConnection();
			// max picks the latest date when the batch has several pick-ups. With none, it still
			// returns one row holding NULL, hence the null check.
			stmt = conn.prepareStatement("select max(PICKUPDATE) from BATCHPICKUP where BATCH_ID = ?");
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
			if (rs.next() && rs.getDate(1) != null) {
				return rs.getDate(1);
			}
			// The first pair is closed before the variables are reused; finally closes only the
			// last pair.
			DbUtils.close(rs, stmt);
			stmt = conn.prepareStatement("select BATCHDATE from BATCH where BATCH_ID = ?");
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
			// An unknown batch leaves batchDate null, and the search then starts from the current
			// time.
			if (rs.next()) {
				batchDate = rs.getDate(1);
			}
			DbUtils.close(rs, stmt);
			// Day numbers of the customer's delivery days, reached through the customer link; the
			// HashSet drops duplicates.
			stmt = conn.prepareStatement("select D.DAYNUMBER from CUSTOMER_LINK CL, CUSTOMERDELIVERYDAY CDD, DAY D where CL.CUSTOMER_LINK_ID = ? "
					+ "and CDD.CUSTOMER_ID = CL.CUSTOMER_ID and D.DAY_ID = CDD.DAY_ID");
			stmt.setLong(1, customerLinkID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				deliveryDays.add(Integer.valueOf(rs.getInt(1)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// A customer without delivery days gets no date.
		if (deliveryDays.isEmpty()) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(batchDate != null ? batchDate.getTime() : System.currentTimeMillis());
		// The search starts the day after the start date, and seven steps cover each weekday once,
		// so any number from 1 to 7 in the set is found. Example: a Friday start with delivery day
		// 1: Saturday gives (7+5)%7+1 = 6, Sunday 7, Monday (2+5)%7+1 = 1, so Monday is returned.
		// The start date's own weekday is reached only in the next week.
		for (int i = 0; i < 7; i++) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			// Calendar counts Sunday as 1; the day numbers count Monday as 1
			int dayNumber = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
			if (deliveryDays.contains(Integer.valueOf(dayNumber))) {
				// The returned date keeps the time of day of the start value.
				return new Date(cal.getTimeInMillis());
			}
		}
		return null;
	}

	/**
	 * The names of the days of the week in the language, in the order of their number.
	 */
	@Override
	public ArrayList determineDayDescriptionsForBPU(Transaction trans, long languageID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<String> result = new ArrayList<String>();
		try {
			// The inner join drops days with no description in the language, which would shift the
			// later names. Ordering by DAYNUMBER puts day 1 at index 0.
			stmt = trans.getConnection().prepareStatement("select DD.DESCRIPTION from DAY D, DAY_DESC DD where DD.DAY_ID = D.DAY_ID and DD.LANGUAGE_ID = ? order by D.DAYNUMBER");
			stmt.setLong(1, languageID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
