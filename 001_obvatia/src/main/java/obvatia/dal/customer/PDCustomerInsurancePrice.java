/*
 * Keeps the dated insurance prices of customers in CUSTOMERINSURANCEPRICE, each row with its own
 * key and linked to a customer and, optionally, a general price list. Create, store and loadInfo
 * handle single rows through createOrStore and StatementPDHelper. loadWhere finds keys with a
 * given where clause and loads each row through the two-argument loadInfo; getActualPrice and
 * loadAll build on it. storeAll applies a batch of edits that carry a flag per price.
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
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerInsurancePrice extends PersistenceDelegate<CustomerInsurancePrice> implements IPDCustomerInsurancePrice
{
	public PDCustomerInsurancePrice()
	{
		TABLENAME = "CUSTOMERINSURANCEPRICE";
		TABLENAME_ID = "CUSTOMERINSURANCEPRICE_ID";
		CREATE = "insert into CUSTOMERINSURANCEPRICE (" +
				"CUSTOMERINSURANCEPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, CUSTOMER_ID, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update CUSTOMERINSURANCEPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where CUSTOMERINSURANCEPRICE_ID = ?";
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERINSURANCEPRICE where CUSTOMERINSURANCEPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERINSURANCEPRICE where CUSTOMERINSURANCEPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINSURANCEPRICE where CUSTOMERINSURANCEPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerInsurancePrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// Create takes a key from getTableNextID and writes it back to the object. On create
			// the key takes 1, price 2, start date 3, price list 4, priority 5 and customer 6, and
			// the helper binds 7 and 8. On store these shift down by one and the helper binds
			// user, timestamp and key at 6 to 8.
			id = getTableNextID(conn, "CUSTOMERINSURANCEPRICE");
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
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerInsurancePrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerInsurancePrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerInsurancePrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			// wasNull after getLong keeps NULL references apart from ID 0. The references come
			// back as objects holding only their ID.
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setPriority(rs.getInt(idx++));
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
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
	private ArrayList<CustomerInsurancePrice> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Keys are gathered first and the statement is closed before any row is loaded, so the
		// per-row loadInfo calls never run while this result set is open. Each match costs one
		// more query.
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<CustomerInsurancePrice> result = new ArrayList<CustomerInsurancePrice>();
		try
		{
			stmt = trans.getConnection().prepareStatement("select CUSTOMERINSURANCEPRICE.CUSTOMERINSURANCEPRICE_ID from CUSTOMERINSURANCEPRICE where " + where);
			// Parameters bind by position with setObject, so their order must match the question
			// marks in the where text. Any order by clause in that text decides the order of the
			// result.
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
			CustomerInsurancePrice obj = new CustomerInsurancePrice(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The insurance price of the customer valid on the invoice date: the latest start date on or
	 * before it.
	 */
	public IPOPrice getActualPrice(Transaction trans, long customerID, Date invoiceDate) throws ServerArchipelException
	{
		// Take start dates A before B. With an invoice date between them, only A satisfies
		// STARTDATE <= date and is returned. With a date on or after B, both match and B sorts
		// first. With a date before A, nothing matches and null is returned. Ties on the same
		// start date come back in an order the query does not fix.
		ArrayList<CustomerInsurancePrice> al = loadWhere(trans, "CUSTOMERINSURANCEPRICE.CUSTOMER_ID = ? and CUSTOMERINSURANCEPRICE.STARTDATE <= ?"
				+ " order by CUSTOMERINSURANCEPRICE.STARTDATE desc", Long.valueOf(customerID), invoiceDate);
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The insurance prices of the customer, the latest start date first.
	 */
	public ArrayList loadAll(Transaction trans, long customerID) throws ServerArchipelException
	{
		return loadWhere(trans, "CUSTOMERINSURANCEPRICE.CUSTOMER_ID = ? order by CUSTOMERINSURANCEPRICE.STARTDATE desc", Long.valueOf(customerID));
	}

	/**
	 * Inserts, updates or removes each price of the customer as its flag says ('I', 'U', 'D').
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList allInsurancePrices) throws ServerArchipelException
	{
		if (allInsurancePrices == null)
			return;
		for (Object o : allInsurancePrices)
		{
			CustomerInsurancePrice price = (CustomerInsurancePrice) o;
			// Every price is linked to the given customer before it is written, whatever customer
			// it carried. A flag other than I, U or D leaves the price untouched. The list order
			// is the order of the writes.
			price.setCustomer(new Customer(customerID));
			if (price.getDbFlag() == 'I')
				create(trans, price);
			else if (price.getDbFlag() == 'U')
				store(trans, price);
			else if (price.getDbFlag() == 'D')
				remove(trans, price.getID());
		}
	}
}
