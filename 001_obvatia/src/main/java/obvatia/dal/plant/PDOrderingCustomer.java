/*
 * Maps OrderingCustomer objects, each a link between a business unit and a customer, to rows of
 * ORDERINGCUSTOMER. create and store share bindFields, so CREATE and STORE keep one column order.
 * loadInfo reads LOAD, which joins CUSTOMER to bring back the customer's number and name along
 * with its ID.
 */
package obvatia.dal.plant;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.OrderingCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the customers ordering from an OR servicing business unit (table
 * ORDERINGCUSTOMER); the customer is read with its number and name.
 */
@Repository
public final class PDOrderingCustomer extends PersistenceDelegate<OrderingCustomer> implements IPDOrderingCustomer
{
	public PDOrderingCustomer()
	{
		CREATE = "insert into ORDERINGCUSTOMER (ORDERINGCUSTOMER_ID, BUSINESSUNIT_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update ORDERINGCUSTOMER set BUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORDERINGCUSTOMER_ID = ?";
		// The outer join keeps a row whose customer is missing, and then the customer columns come
		// back null.
		LOAD = "select OC.ORDERINGCUSTOMER_ID, OC.BUSINESSUNIT_ID, OC.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, OC.SYSTEMUSER_ID, OC.TIMESTAMP "
				+ "from ORDERINGCUSTOMER OC left outer join CUSTOMER C on C.CUSTOMER_ID = OC.CUSTOMER_ID where OC.ORDERINGCUSTOMER_ID = ?";
		REMOVE = "delete from ORDERINGCUSTOMER where ORDERINGCUSTOMER_ID = ?";
	}

	/**
	 * Returns the next free position. From 2 (create) it fills 2 to 5 and returns 6. From 1
	 * (store) it fills 1 to 4 and returns 5, the ORDERINGCUSTOMER_ID placeholder.
	 */
	private int bindFields(PreparedStatement stmt, int col, OrderingCustomer obj, long sysUserID) throws SQLException
	{
		// A null link is written as SQL NULL, while any link that is present is written with its
		// ID as is.
		if (obj.getBusinessUnit() == null)
			stmt.setNull(col++, Types.NUMERIC);
		else
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		if (obj.getCustomer() == null)
			stmt.setNull(col++, Types.NUMERIC);
		else
			stmt.setLong(col++, obj.getCustomer().getID());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, OrderingCustomer obj, long sysUserID) throws Exception
	{
		// The new ID goes only to placeholder 1 and to the caller through the return value.
		long id = getTableNextID(conn, "ORDERINGCUSTOMER");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, OrderingCustomer obj, long sysUserID) throws Exception
	{
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, OrderingCustomer obj) throws Exception
	{
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the ID the object already has, so reading starts at 2.
			int col = 2;
			long businessUnitID = rs.getLong(col++);
			obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
			long customerID = rs.getLong(col++);
			if (rs.wasNull())
			{
				obj.setCustomer(null);
				// Skipping CUSTOMERNUMBER and NAME keeps col on the fixed layout (business unit 2,
				// customer 3, number 4, name 5, user 6, timestamp 7) whichever branch runs.
				col += 2;
			}
			else
			{
				Customer customer = new Customer(customerID);
				customer.setNumber(rs.getLong(col++));
				customer.setName(rs.getString(col++));
				obj.setCustomer(customer);
			}
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
