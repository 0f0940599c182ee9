/*
 * Maps weight discount rows, which in the shown columns hold only a start date, a priority and a
 * discount plus audit columns, with no customer or list key. The constructor fixes the SQL texts.
 * createOrStore binds values in that column order for both create and store, and loadInfo reads
 * the LOAD columns back by position, so the three must change together. storeAll applies a batch
 * of edits according to each line's flag.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerWeightDiscount extends PersistenceDelegate<CustomerWeightDiscount> implements IPDCustomerWeightDiscount
{
	public PDCustomerWeightDiscount()
	{
		TABLENAME = "CUSTOMERWEIGHTDISCOUNT";
		TABLENAME_ID = "CUSTOMERWEIGHTDISCOUNT_ID";
		// There are six insert columns; STORE sets five and binds the key sixth.
		CREATE = "insert into CUSTOMERWEIGHTDISCOUNT (" +
				"CUSTOMERWEIGHTDISCOUNT_ID, STARTDATE, PRIORITY, DISCOUNT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update CUSTOMERWEIGHTDISCOUNT set " +
				"STARTDATE = ?, PRIORITY = ?, DISCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERWEIGHTDISCOUNT_ID = ?";
		LOAD = "select " +
				"STARTDATE, PRIORITY, DISCOUNT, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERWEIGHTDISCOUNT where CUSTOMERWEIGHTDISCOUNT_ID = ?";
		REMOVE = "delete from CUSTOMERWEIGHTDISCOUNT where CUSTOMERWEIGHTDISCOUNT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWEIGHTDISCOUNT where CUSTOMERWEIGHTDISCOUNT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerWeightDiscount obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new key is bound first and written back into obj, so the caller sees it; store
			// keeps obj's own key.
			id = getTableNextID(conn, "CUSTOMERWEIGHTDISCOUNT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setInt(idx++, obj.getPriority());
		stmt.setDouble(idx++, obj.getDiscount());
		// idx is 5 on create (key, start date, priority and discount bound) and 4 on store, so the
		// helper gets SYSTEMUSER_ID and TIMESTAMP and, on store, the key in place 6.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerWeightDiscount obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerWeightDiscount obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerWeightDiscount obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setStartDate(rs.getDate(idx++));
			obj.setPriority(rs.getInt(idx++));
			obj.setDiscount(rs.getDouble(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Inserts, updates or removes each discount as its flag says ('I', 'U', 'D').
	 */
	public void storeAll(Transaction trans, ArrayList lines) throws ServerArchipelException
	{
		if (lines == null)
			return;
		for (Object o : lines)
		{
			CustomerWeightDiscount d = (CustomerWeightDiscount) o;
			// Lines are handled in list order and any other flag skips the line. A null list does
			// nothing, and an element that is not a CustomerWeightDiscount stops the loop with a
			// ClassCastException.
			if (d.getDbFlag() == 'I')
				create(trans, d);
			else if (d.getDbFlag() == 'U')
				store(trans, d);
			else if (d.getDbFlag() == 'D')
				remove(trans, d.getID());
		}
	}
}
