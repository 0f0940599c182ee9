/*
 * Maps CustomerServiceCostsPrice objects to rows of CUSTOMERSERVICECOSTSPRICE; each row ties a
 * price to a customer and a price type and is valid from a start date. The constructor's SQL
 * drives the inherited PersistenceDelegate operations. createOrStore binds values for insert and
 * update in one order, and loadInfo reads them back in that order. loadWhere is the shared query
 * path: it gathers the ids for a where clause and then loads each one. getActualPrice uses it to
 * pick the price in force, and storeAll uses it to find the rows it deletes before inserting the
 * new list.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerServiceCostsPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerServiceCostsPrice extends PersistenceDelegate<CustomerServiceCostsPrice> implements IPDCustomerServiceCostsPrice
{
	public PDCustomerServiceCostsPrice()
	{
		TABLENAME = "CUSTOMERSERVICECOSTSPRICE";
		TABLENAME_ID = "CUSTOMERSERVICECOSTSPRICE_ID";
		// Nine columns match nine placeholders. CUSTOMER_ID is among them, so the insert itself
		// links the row to its customer.
		CREATE = "insert into CUSTOMERSERVICECOSTSPRICE (" +
				"CUSTOMERSERVICECOSTSPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, CUSTOMER_ID, " +
				"PRICETYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update CUSTOMERSERVICECOSTSPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, CUSTOMER_ID = ?, PRICETYPE = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERSERVICECOSTSPRICE_ID = ?";
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, CUSTOMER_ID, PRICETYPE, SYSTEMUSER_ID, " +
				"TIMESTAMP " +
				"from CUSTOMERSERVICECOSTSPRICE where CUSTOMERSERVICECOSTSPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERSERVICECOSTSPRICE where CUSTOMERSERVICECOSTSPRICE_ID = ?";
		// The for update clause locks the selected row until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSERVICECOSTSPRICE where CUSTOMERSERVICECOSTSPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerServiceCostsPrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new id from getTableNextID is written back to the object so the caller sees it.
			id = getTableNextID(conn, "CUSTOMERSERVICECOSTSPRICE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		if (obj.getGeneralPriceList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		stmt.setInt(idx++, obj.getPriority());
		// A price without a customer is written with a NULL CUSTOMER_ID. Such a row never matches
		// the customer filters of getActualPrice or storeAll, since a comparison with NULL is
		// never true.
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		stmt.setInt(idx++, obj.getPriceType());
		// On create idx is 8 here, leaving the system user and timestamp. On store it is 7,
		// leaving those two and the key.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerServiceCostsPrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerServiceCostsPrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerServiceCostsPrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setPriority(rs.getInt(idx++));
			// wasNull must follow this getLong directly; a NULL customer becomes null rather than
			// a Customer with id 0.
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setPriceType(rs.getInt(idx++));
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
	private ArrayList<CustomerServiceCostsPrice> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<CustomerServiceCostsPrice> result = new ArrayList<CustomerServiceCostsPrice>();
		try
		{
			// The where clause is appended exactly as given, so it must be valid SQL with one
			// placeholder for each element of params, in the same order.
			stmt = trans.getConnection().prepareStatement("select CUSTOMERSERVICECOSTSPRICE.CUSTOMERSERVICECOSTSPRICE_ID from CUSTOMERSERVICECOSTSPRICE where " + where);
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
		// The ids are gathered and the statement closed before the loads begin, so each loadInfo
		// runs its own select while no cursor of this query is still open.
		for (Long id : ids)
		{
			CustomerServiceCostsPrice obj = new CustomerServiceCostsPrice(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The service costs price of the type for the customer valid on the date: the latest start
	 * date on or before it.
	 */
	public CustomerServiceCostsPrice getActualPrice(Transaction trans, long customerID, Date date, int priceType) throws ServerArchipelException
	{
		// Parameters follow the placeholder order: customer, price type, date. Example: for type 2
		// with prices starting on the 1st and the 20th, asking for the 15th selects only the 1st,
		// and a price of any other type is never selected. Every matching row is loaded, the first
		// one has the latest start and is returned, and the result is null when none match.
		ArrayList<CustomerServiceCostsPrice> al = loadWhere(trans, "CUSTOMERSERVICECOSTSPRICE.CUSTOMER_ID = ? and CUSTOMERSERVICECOSTSPRICE.PRICETYPE = ?"
				+ " and CUSTOMERSERVICECOSTSPRICE.STARTDATE <= ? order by CUSTOMERSERVICECOSTSPRICE.STARTDATE desc",
				Long.valueOf(customerID), Integer.valueOf(priceType), date);
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * Replaces the service costs prices of the customer by the given ones.
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList allCustomerServiceCostsPrices) throws ServerArchipelException
	{
		// Every existing row of the customer is deleted first, so a null list simply clears them.
		for (CustomerServiceCostsPrice old : loadWhere(trans, "CUSTOMERSERVICECOSTSPRICE.CUSTOMER_ID = ?", Long.valueOf(customerID)))
			remove(trans, old.getID());
		if (allCustomerServiceCostsPrices == null)
			return;
		for (Object o : allCustomerServiceCostsPrices)
		{
			CustomerServiceCostsPrice price = (CustomerServiceCostsPrice) o;
			// The customer is set on each object of the caller's list before create writes it into
			// CUSTOMER_ID. No element is skipped, whatever its DB flag.
			price.setCustomer(new Customer(customerID));
			create(trans, price);
		}
	}
}
