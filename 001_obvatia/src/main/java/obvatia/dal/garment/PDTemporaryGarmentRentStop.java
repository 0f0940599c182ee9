/*
 * Reads and writes periods in which garment rent is stopped for a customer, and tells whether such
 * a period covers a given date. The constructor sets the SQL used by the inherited create, store,
 * load and remove, which call back into create, store and loadInfo here. create and store share
 * one binding helper for the columns they have in common, and it returns the next free parameter
 * index.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.TemporaryGarmentRentStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of temporary garment rent stop (table TEMPORARYGARMENTRENTSTOP).
 */
@Repository
public final class PDTemporaryGarmentRentStop extends PersistenceDelegate<TemporaryGarmentRentStop> implements IPDTemporaryGarmentRentStop {

	public PDTemporaryGarmentRentStop() {
		CREATE = "insert into TEMPORARYGARMENTRENTSTOP (TEMPORARYGARMENTRENTSTOP_ID, CUSTOMER_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update TEMPORARYGARMENTRENTSTOP set CUSTOMER_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TEMPORARYGARMENTRENTSTOP_ID = ?";
		LOAD = "select TEMPORARYGARMENTRENTSTOP_ID, CUSTOMER_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP from TEMPORARYGARMENTRENTSTOP where TEMPORARYGARMENTRENTSTOP_ID = ?";
		REMOVE = "delete from TEMPORARYGARMENTRENTSTOP where TEMPORARYGARMENTRENTSTOP_ID = ?";
	}

	/**
	 * Binds customer, start date, end date, user and timestamp from col onwards and returns the
	 * index after the last one. With col 2 it fills parameters 2 to 6 and returns 7; with col 1 it
	 * fills 1 to 5 and returns 6.
	 */
	private int bind(PreparedStatement stmt, int col, TemporaryGarmentRentStop obj, long sysUserID) throws SQLException {
		// A stop without customer is written as SQL NULL.
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setDate(col++, obj.getStartDate());
		stmt.setDate(col++, obj.getEndDate());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TemporaryGarmentRentStop obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "TEMPORARYGARMENTRENTSTOP");
		stmt.setLong(1, id);
		// Parameter 1 is the new key, so the shared fields start at 2 to match CREATE's column
		// order.
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TemporaryGarmentRentStop obj, long sysUserID) throws Exception {
		// STORE sets the shared fields first, so they start at 1, and the returned index, 6, is
		// where the key goes for the where clause.
		int col = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(col, obj.getID());
		// No updated row means the ID is gone, and that is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TemporaryGarmentRentStop obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long customerID = rs.getLong(col++);
			// Only SQL NULL gives no customer here; an ID of 0 still becomes a Customer object.
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setStartDate(rs.getDate(col++));
			obj.setEndDate(rs.getDate(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Whether a rent stop of the customer covers the date (an open end runs on).
	 */
	@Override
	public boolean isDateInStopPeriod(Transaction trans, long customerID, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// A period matches when it starts on or before the date and either has no end or ends
			// on or after it, so both ends count as inside. For a stop from the 1st to the 10th,
			// the 10th is covered and the 11th is not.
			stmt = trans.getConnection().prepareStatement("select count(*) from TEMPORARYGARMENTRENTSTOP where CUSTOMER_ID = ? and STARTDATE <= ? "
					+ "and (ENDDATE is null or ENDDATE >= ?)");
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			// count(*) always returns one row, so result is true exactly when at least one period
			// matches.
			if (rs.next()) {
				result = rs.getInt(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
