/*
 * Holds three SQL statements and a session given by the caller and runs them on the caller's
 * connection; it never commits or closes that connection. loadAll turns each result row into an
 * AmountPerDay with its Day. storeAll deletes all rows of the parent and inserts the list again,
 * so the stored set always matches the list passed. Statements and result sets are closed in
 * finally through DbUtils.
 */
package obvatia.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.Day;
import obvatia.bl.session.Session;

/**
 * Reads and writes the amounts per day of a parent row (a standard delivery line, a norm stock
 * per distribution point, ...) with the statements its delegate gives: the insert takes parent
 * key, DAY_ID, AMOUNT, PREVIOUSAMOUNT, SYSTEMUSER_ID, TIMESTAMP; the delete and the select take
 * the parent key, the select returns DAY_ID, DAYNUMBER, AMOUNT, PREVIOUSAMOUNT, SYSTEMUSER_ID,
 * TIMESTAMP.
 */
public class AmountPerDayPDHelper
{
	private final String insertSQL;
	private final String deleteSQL;
	private final String selectSQL;
	private final Session session;

	public AmountPerDayPDHelper(String insertSQL, String deleteSQL, String selectSQL, Session session)
	{
		this.insertSQL = insertSQL;
		this.deleteSQL = deleteSQL;
		this.selectSQL = selectSQL;
		this.session = session;
	}

	/**
	 * The amounts per day of the parent row, in the order of the select.
	 */
	public ArrayList loadAll(Connection conn, long parentID) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try
		{
			stmt = conn.prepareStatement(selectSQL);
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Day day = new Day(rs.getLong(1));
				// The day number is read as a byte, so it must fit into -128 to 127.
				day.setDayNumber(rs.getByte(2));
				AmountPerDay amountPerDay = new AmountPerDay(day, rs.getInt(3));
				amountPerDay.setPreviousAmount(rs.getInt(4));
				amountPerDay.setSystemUserID(rs.getLong(5));
				amountPerDay.setTimestamp(rs.getTimestamp(6));
				result.add(amountPerDay);
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Replaces the amounts per day of the parent row with those given.
	 */
	public void storeAll(Connection conn, long parentID, ArrayList amounts) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement(deleteSQL);
			stmt.setLong(1, parentID);
			stmt.executeUpdate();
			// The delete statement is closed and nulled before the insert is prepared, so the
			// finally only closes whichever statement is still open.
			DbUtils.close(stmt);
			stmt = null;
			// A null or empty list still runs the delete, which clears all amounts of the parent.
			if (amounts == null || amounts.isEmpty())
				return;
			// Without a session or a user profile, -1 is written as SYSTEMUSER_ID.
			long sysUserID = (session != null && session.getSysUserProfile() != null) ? session.getSysUserProfile().getObjectID() : -1;
			// One timestamp for all rows of this store, written both to the database and to each
			// object.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt = conn.prepareStatement(insertSQL);
			for (Iterator it = amounts.iterator(); it.hasNext();)
			{
				AmountPerDay amountPerDay = (AmountPerDay) it.next();
				stmt.setLong(1, parentID);
				stmt.setLong(2, amountPerDay.getID());
				stmt.setInt(3, amountPerDay.getAmount());
				stmt.setInt(4, amountPerDay.getPreviousAmount());
				stmt.setLong(5, sysUserID);
				stmt.setTimestamp(6, now);
				stmt.executeUpdate();
				// Each object is updated only after its own insert succeeded; if a later insert
				// fails, the objects before it already carry the new user and timestamp.
				amountPerDay.setSystemUserID(sysUserID);
				amountPerDay.setTimestamp(now);
			}
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
