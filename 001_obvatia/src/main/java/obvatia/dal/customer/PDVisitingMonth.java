/*
 * Persists the months in which a customer is visited, one row per customer and month number.
 * Create and store share createOrStore, which binds a nullable customer reference and the month
 * number and leaves the rest to StatementPDHelper. loadInfo reads them back, turning an SQL NULL
 * customer into null. loadWhere collects the matching keys and then loads each row, which serves
 * both the ordered loadAll and storeAll. storeAll replaces a customer's months by removing every
 * old row and creating the given ones.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.VisitingMonth;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDVisitingMonth extends PersistenceDelegate<VisitingMonth> implements IPDVisitingMonth
{
	public PDVisitingMonth()
	{
		TABLENAME = "VISITINGMONTH";
		TABLENAME_ID = "VISITINGMONTH_ID";
		// CREATE has five markers, in this order: key, customer, month, user and timestamp.
		CREATE = "insert into VISITINGMONTH (" +
				"VISITINGMONTH_ID, CUSTOMER_ID, MONTHNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update VISITINGMONTH set " +
				"CUSTOMER_ID = ?, MONTHNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where VISITINGMONTH_ID = ?";
		LOAD = "select " +
				"CUSTOMER_ID, MONTHNUMBER, SYSTEMUSER_ID, TIMESTAMP " +
				"from VISITINGMONTH where VISITINGMONTH_ID = ?";
		REMOVE = "delete from VISITINGMONTH where VISITINGMONTH_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from VISITINGMONTH where VISITINGMONTH_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, VisitingMonth obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "VISITINGMONTH");
			// On create the key takes marker 1, the customer 2 and the month 3, and the helper
			// gets idx 4. On store the customer is at 1 and the month at 2, and the helper gets
			// idx 3 for the user, timestamp and key.
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing customer is written as SQL NULL and read back as null in loadInfo.
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		// The month number is stored as given; nothing here checks its range.
		stmt.setInt(idx++, obj.getMonthNumber());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, VisitingMonth obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, VisitingMonth obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, VisitingMonth obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong gives 0 for NULL, so wasNull, read right after it and before the next
			// column, tells a missing customer apart from ID 0.
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setMonthNumber(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<VisitingMonth> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<VisitingMonth> result = new ArrayList<VisitingMonth>();
		try
		{
			// The keys are collected and the statement is closed before each row is loaded through
			// loadInfo; where is joined into the SQL as given, so its markers must match params.
			stmt = trans.getConnection().prepareStatement("select VISITINGMONTH.VISITINGMONTH_ID from VISITINGMONTH where " + where);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		for (Long id : ids)
		{
			VisitingMonth obj = new VisitingMonth(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The months in which the customer is visited.
	 */
	public ArrayList loadAll(Transaction trans, long customerID) throws ServerArchipelException
	{
		return loadWhere(trans, "VISITINGMONTH.CUSTOMER_ID = ? order by VISITINGMONTH.MONTHNUMBER", Long.valueOf(customerID));
	}

	/**
	 * Replaces the visiting months of the customer by the given ones.
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList allVisitingMonths) throws ServerArchipelException
	{
		// Each old row is first loaded in full and then removed one by one; after that, a null
		// list leaves the customer with no months.
		for (VisitingMonth old : loadWhere(trans, "VISITINGMONTH.CUSTOMER_ID = ?", Long.valueOf(customerID)))
			remove(trans, old.getID());
		if (allVisitingMonths == null)
			return;
		for (Object o : allVisitingMonths)
		{
			VisitingMonth month = (VisitingMonth) o;
			// Every month is tied to customerID and created with a new key, even if it had one
			// before; duplicate month numbers are not checked.
			month.setCustomer(new Customer(customerID));
			create(trans, month);
		}
	}
}
