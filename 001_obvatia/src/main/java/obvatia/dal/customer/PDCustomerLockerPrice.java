package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.CustomerLockerPrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerLockerPrice extends PersistenceDelegate<CustomerLockerPrice> implements IPDCustomerLockerPrice
{
	public PDCustomerLockerPrice()
	{
		TABLENAME = "CUSTOMERLOCKERPRICE";
		TABLENAME_ID = "CUSTOMERLOCKERPRICE_ID";
		CREATE = "insert into CUSTOMERLOCKERPRICE (" +
				"CUSTOMERLOCKERPRICE_ID, CUSTOMER_ID, TYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update CUSTOMERLOCKERPRICE set " +
				"CUSTOMER_ID = ?, TYPE = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERLOCKERPRICE_ID = ?";
		LOAD = "select " +
				"CUSTOMER_ID, TYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERLOCKERPRICE where CUSTOMERLOCKERPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERLOCKERPRICE where CUSTOMERLOCKERPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERLOCKERPRICE where CUSTOMERLOCKERPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerLockerPrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CUSTOMERLOCKERPRICE");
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
		stmt.setLong(idx++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		if (!createOperation)
			stmt.setLong(idx++, id);
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerLockerPrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerLockerPrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerLockerPrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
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
	 * The price of the customer of the price type (TYPE) that runs on the date (the latest
	 * started one); null when there is none.
	 */
	public IPOPrice getActualPrice(Transaction trans, long id, Date endDate, int value) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select CUSTOMERLOCKERPRICE_ID, PRICE, STARTDATE, CUSTOMER_ID, TYPE from CUSTOMERLOCKERPRICE where CUSTOMER_ID = ? and TYPE = ? "
					+ "and STARTDATE <= ? order by STARTDATE desc");
			stmt.setLong(1, id);
			stmt.setInt(2, value);
			stmt.setDate(3, endDate);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				CustomerLockerPrice price = new CustomerLockerPrice(rs.getLong(1));
				price.setPrice(rs.getDouble(2));
				price.setStartDate(rs.getDate(3));
				price.setCustomer(new Customer(rs.getLong(4)));
				price.setType(rs.getInt(5));
				return price;
			}
		}
		catch (SQLException e)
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
