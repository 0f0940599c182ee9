package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerLabelLayoutPrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerLabelLayoutPrice extends PersistenceDelegate<CustomerLabelLayoutPrice> implements IPDCustomerLabelLayoutPrice
{
	public PDCustomerLabelLayoutPrice()
	{
		TABLENAME = "CUSTOMERLABELLAYOUTPRICE";
		TABLENAME_ID = "CUSTOMERLABELLAYOUTPRICE_ID";
		CREATE = "insert into CUSTOMERLABELLAYOUTPRICE (" +
				"CUSTOMERLABELLAYOUTPRICE_ID, CUSTOMER_ID, TYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update CUSTOMERLABELLAYOUTPRICE set " +
				"CUSTOMER_ID = ?, TYPE = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERLABELLAYOUTPRICE_ID = ?";
		LOAD = "select " +
				"CUSTOMER_ID, TYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERLABELLAYOUTPRICE where CUSTOMERLABELLAYOUTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERLABELLAYOUTPRICE where CUSTOMERLABELLAYOUTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERLABELLAYOUTPRICE where CUSTOMERLABELLAYOUTPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerLabelLayoutPrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CUSTOMERLABELLAYOUTPRICE");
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
	public long create(Connection conn, PreparedStatement stmt, CustomerLabelLayoutPrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerLabelLayoutPrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerLabelLayoutPrice obj) throws Exception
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
	public IPOPrice getActualPrice(Transaction trans, long id, Date deliveryDate, int value) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select CUSTOMERLABELLAYOUTPRICE_ID, PRICE, STARTDATE, CUSTOMER_ID, TYPE from CUSTOMERLABELLAYOUTPRICE where CUSTOMER_ID = ? and TYPE = ? "
					+ "and STARTDATE <= ? order by STARTDATE desc");
			stmt.setLong(1, id);
			stmt.setInt(2, value);
			stmt.setDate(3, deliveryDate);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				CustomerLabelLayoutPrice price = new CustomerLabelLayoutPrice(rs.getLong(1));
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

	/**
	 * Inserts (for the customer), updates or removes each label layout price of the price type
	 * (1 code, 2 name label layout) as its flag says ('I', 'U', 'D').
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList allLabelLayoutPrices, int type) throws ServerArchipelException
	{
		if (allLabelLayoutPrices == null)
			return;
		for (Object o : allLabelLayoutPrices)
		{
			CustomerLabelLayoutPrice price = (CustomerLabelLayoutPrice) o;
			price.setCustomer(new Customer(customerID));
			price.setType(type);
			if (price.getDbFlag() == 'I')
				create(trans, price);
			else if (price.getDbFlag() == 'U')
				store(trans, price);
			else if (price.getDbFlag() == 'D')
				remove(trans, price.getID());
		}
	}
}
