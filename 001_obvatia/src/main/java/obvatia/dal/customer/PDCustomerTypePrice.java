/*
 * Generic mapping for typed per-customer price rows whose table name is given by a subclass, so
 * every SQL text and the key column name are built from that one name. Each row holds a customer,
 * a price type, a price and a start date. create, store and loadInfo share the column order fixed
 * in the constructor. getActualPrice picks the price in force on a date for one customer and type
 * without going through loadInfo.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerTypePrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The prices of a customer per price type (TYPE) in a table of their own (its key column is the
 * table's name with _ID): the label layout and the locker prices.
 */
public abstract class PDCustomerTypePrice<T extends CustomerTypePrice> extends PersistenceDelegate<T>
{
	/**
	 * A table name t gives the key column t_ID, which is used in every where clause and as the
	 * first insert column; getParams(7) matches the seven insert columns.
	 */
	protected PDCustomerTypePrice(String table)
	{
		TABLENAME = table;
		TABLENAME_ID = table + "_ID";
		CREATE = "insert into " + table + " (" +
				table + "_ID, CUSTOMER_ID, TYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update " + table + " set " +
				"CUSTOMER_ID = ?, TYPE = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where " + table + "_ID = ?";
		LOAD = "select " +
				"CUSTOMER_ID, TYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
				"from " + table + " where " + table + "_ID = ?";
		REMOVE = "delete from " + table + " where " + table + "_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from " + table + " where " + table + "_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, T obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// TABLENAME is the subclass's table, so each price table draws its keys separately.
			id = getTableNextID(conn, TABLENAME);
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		stmt.setInt(idx++, obj.getType());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		// idx is 6 on create (key, customer, type, price and start date bound) and 5 on store,
		// which leaves SYSTEMUSER_ID, TIMESTAMP and, on store, the key in place 7 to the helper.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, T obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, T obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, T obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// A NULL customer column becomes null rather than a Customer with key 0, because
			// getLong reads NULL as 0.
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setType(rs.getInt(idx++));
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The price of the customer (id) of the price type (value) that runs on the date (the latest
	 * started one); null when there is none.
	 */
	public IPOPrice getActualPrice(Transaction trans, long id, Date date, int value) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only rows started on or before the date qualify, and the newest start comes first,
			// so the first row is the price in force. With starts on day 10 and day 20, a date of
			// day 15 gives the day 10 price, and a date before day 10 gives null.
			stmt = trans.getConnection().prepareStatement("select " + TABLENAME_ID + ", PRICE, STARTDATE, CUSTOMER_ID, TYPE from " + TABLENAME
					+ " where CUSTOMER_ID = ? and TYPE = ? and STARTDATE <= ? order by STARTDATE desc");
			stmt.setLong(1, id);
			stmt.setInt(2, value);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// The object is filled from these five columns only; SYSTEMUSER_ID and TIMESTAMP
				// are not read, so it is not a full loadInfo result.
				T price = newEntity(rs.getLong(1));
				price.setPrice(rs.getDouble(2));
				price.setStartDate(rs.getDate(3));
				price.setCustomer(new Customer(rs.getLong(4)));
				price.setType(rs.getInt(5));
				return price;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
