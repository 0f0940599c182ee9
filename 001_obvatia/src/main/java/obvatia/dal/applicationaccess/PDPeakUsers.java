/*
 * Keeps licence counts and user peaks in one PEAKUSERS row and decides whether a login may take a
 * licence. Most methods start with read, which locks that row with select for update, so the reads
 * and the writes that follow in the same transaction work on the same values. storeLicenses
 * creates the row, storeUsers and updateTotalPeakUsers keep it current, and addPeakUsersTotalsRow
 * copies the period's peaks to PEAKUSERSTOTALS and starts a new period.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * PEAKUSERS holds one row: the licences of the cumulative licence (single task and full), the
 * users connected now and the most connected since the last totals row; PEAKUSERSTOTALS keeps a
 * row of those peaks per period.
 */
@Repository
public class PDPeakUsers extends PersistenceDelegate<PersistentObject> implements IPDPeakUsers {

	/**
	 * The key of the one PEAKUSERS row that every statement here reads or writes.
	 */
	private static final long ROW_ID = 1;

	private static final String SELECT = "select SINGLETASKLICENSES, FULLTASKLICENSES, SINGLEUSERS, FULLUSERS, MAXSINGLEUSERS, MAXFULLUSERS from PEAKUSERS where PEAKUSERS_ID = ? for update";

	public PDPeakUsers() {
		TABLENAME = "PEAKUSERS";
		TABLENAME_ID = "PEAKUSERS_ID";
	}

	/**
	 * Returns the six columns in SELECT order: single task and full licences at 0 and 1, users
	 * connected at 2 and 3, peaks at 4 and 5. Returns null when the row does not exist yet.
	 */
	private long[] read(Transaction trans) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(SELECT);
			stmt.setLong(1, ROW_ID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			long[] row = new long[6];
			for (int i = 0; i < 6; i++) {
				row[i] = rs.getLong(i + 1);
			}
			return row;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Binds every value as a long in the order given, so the number of values must match the
	 * statement's parameters.
	 */
	private void update(Transaction trans, String sql, long... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			int idx = 1;
			for (long v : values) {
				stmt.setLong(idx++, v);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void storeLicenses(Transaction trans, long singleTaskLicenses, long fullTaskLicenses) throws ServerArchipelException {
		if (read(trans) == null) {
			// The first call creates the row, with all user counts and peaks at 0.
			update(trans, "insert into PEAKUSERS (PEAKUSERS_ID, SINGLETASKLICENSES, FULLTASKLICENSES, SINGLEUSERS, FULLUSERS, MAXSINGLEUSERS, MAXFULLUSERS) values (?, ?, ?, 0, 0, 0, 0)",
					ROW_ID, singleTaskLicenses, fullTaskLicenses);
		} else {
			update(trans, "update PEAKUSERS set SINGLETASKLICENSES = ?, FULLTASKLICENSES = ? where PEAKUSERS_ID = ?", singleTaskLicenses, fullTaskLicenses, ROW_ID);
		}
	}

	public void storeUsers(Transaction trans, long singleUsers, long fullUsers) throws ServerArchipelException {
		// Being only an update, this changes nothing when the row does not exist yet.
		update(trans, "update PEAKUSERS set SINGLEUSERS = ?, FULLUSERS = ? where PEAKUSERS_ID = ?", singleUsers, fullUsers, ROW_ID);
	}

	/**
	 * Raises the peaks to the users connected now.
	 */
	public void updateTotalPeakUsers(Transaction trans) throws ServerArchipelException {
		// Without the row there are no peaks to raise, so nothing is written.
		long[] row = read(trans);
		if (row == null) {
			return;
		}
		// For example, a peak of 5 with 7 single task users connected now becomes 7; a peak of 9
		// stays 9.
		update(trans, "update PEAKUSERS set MAXSINGLEUSERS = ?, MAXFULLUSERS = ? where PEAKUSERS_ID = ?",
				Math.max(row[4], row[2]), Math.max(row[5], row[3]), ROW_ID);
	}

	/**
	 * Keeps the peaks of the period in a totals row and starts the next period from the users
	 * connected now.
	 */
	public void addPeakUsersTotalsRow(Transaction trans) throws ServerArchipelException {
		long[] row = read(trans);
		if (row == null) {
			return;
		}
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("insert into PEAKUSERSTOTALS (PEAKUSERSTOTALS_ID, TOTALSTIMESTAMP, SINGLETASKLICENSES, FULLTASKLICENSES, MAXSINGLEUSERS, MAXFULLUSERS) values (?, ?, ?, ?, ?, ?)");
			stmt.setLong(1, getTableNextID(trans, "PEAKUSERSTOTALS"));
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, row[0]);
			stmt.setLong(4, row[1]);
			// The stored peaks are first raised to the users connected now, as in
			// updateTotalPeakUsers, so users who connected since the last update are counted.
			stmt.setLong(5, Math.max(row[4], row[2]));
			stmt.setLong(6, Math.max(row[5], row[3]));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// Setting the peaks to the current counts makes the next period start from the users still
		// connected rather than from 0.
		update(trans, "update PEAKUSERS set MAXSINGLEUSERS = SINGLEUSERS, MAXFULLUSERS = FULLUSERS where PEAKUSERS_ID = ?", ROW_ID);
	}

	/**
	 * A single task user takes a free single task licence, else a free full licence; a full user
	 * takes a free full licence.
	 */
	public int checkLogin(Transaction trans, boolean singleTaskSysUser) throws ServerArchipelException {
		long[] row = read(trans);
		if (row == null) {
			throw new NoDataFoundException("No licences stored in PEAKUSERS", "");
		}
		long singleLicenses = row[0], fullLicenses = row[1], singleUsers = row[2], fullUsers = row[3];
		// Returns -3 when there are no licences at all, -1 for a single task user with no free
		// licence of either kind, -2 for a full user with no free full licence, and 0 when the
		// login may go ahead.
		if (singleLicenses + fullLicenses <= 0) {
			return -3;
		}
		if (singleTaskSysUser) {
			if (singleUsers < singleLicenses) {
				return 0;
			}
			// Example: with 2 single task and 3 full licences, and 2 single task and 1 full user
			// connected, a single task user finds no single task licence, but 1 < 3 full, so the
			// result is 0. With 3 full users connected, a single task user gets -1 and a full user
			// gets -2.
			return fullUsers < fullLicenses ? 0 : -1;
		}
		return fullUsers < fullLicenses ? 0 : -2;
	}

}
