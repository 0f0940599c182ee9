/*
 * Maps CustomerRestockingFeePrice objects to rows of CUSTOMERRESTOCKINGFEEPRICE. The constructor
 * sets the SQL strings that the inherited PersistenceDelegate operations run. createOrStore binds
 * values for both insert and update, and loadInfo reads them back in the same column order. The
 * link to the customer lives in CUSTOMER_ID, which none of those strings touch: loadIDs filters on
 * it, and storeAll writes it after each create. getActualPrice picks the price in force on a date,
 * and storeAll replaces a customer's whole set by deleting every row and then inserting the list
 * afresh.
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
import obvatia.bl.customer.CustomerRestockingFeePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The prices of a customer in CUSTOMERRESTOCKINGFEEPRICE, each valid from its start date.
 */
@Repository
public class PDCustomerRestockingFeePrice extends PersistenceDelegate<CustomerRestockingFeePrice> implements IPDCustomerRestockingFeePrice
{
	public PDCustomerRestockingFeePrice()
	{
		// The column orders in these strings must stay in step with createOrStore and loadInfo,
		// which bind and read purely by position.
		TABLENAME = "CUSTOMERRESTOCKINGFEEPRICE";
		TABLENAME_ID = "CUSTOMERRESTOCKINGFEEPRICE_ID";
		// Seven columns match the seven passed to getParams. CUSTOMER_ID is not among them, so
		// this insert never writes it.
		CREATE = "insert into CUSTOMERRESTOCKINGFEEPRICE (" +
				"CUSTOMERRESTOCKINGFEEPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, SYSTEMUSER_ID, " +
				"TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update CUSTOMERRESTOCKINGFEEPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where CUSTOMERRESTOCKINGFEEPRICE_ID = ?";
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERRESTOCKINGFEEPRICE where CUSTOMERRESTOCKINGFEEPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERRESTOCKINGFEEPRICE where CUSTOMERRESTOCKINGFEEPRICE_ID = ?";
		// The for update clause locks the selected row until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRESTOCKINGFEEPRICE where CUSTOMERRESTOCKINGFEEPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause. The customer is set by storeAll.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerRestockingFeePrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		// On store the key already on the object is used, and the helper binds it last. On create
		// a fresh key replaces it and is written back to the object, so the caller sees the new
		// id.
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CUSTOMERRESTOCKINGFEEPRICE");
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
		// Binding continues from idx. On create idx is 6 here, leaving the system user and
		// timestamp. On store it is 5, leaving those two and the key of the where clause.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerRestockingFeePrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerRestockingFeePrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerRestockingFeePrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			// getLong yields 0 for a SQL NULL, so wasNull, asked directly after this read, is what
			// tells a missing price list apart from id 0.
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setPriority(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The ids of the customer's prices that the condition selects, in the order it gives.
	 */
	private ArrayList<Long> loadIDs(Transaction trans, String condition, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			// The customer id fills the first placeholder, so callers pass it first in params,
			// followed by the placeholders of their own condition.
			stmt = trans.getConnection().prepareStatement("select CUSTOMERRESTOCKINGFEEPRICE_ID from CUSTOMERRESTOCKINGFEEPRICE where CUSTOMER_ID = ? " + condition);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return ids;
	}

	/**
	 * The price of the customer valid on the date: the one with the latest start date on or
	 * before it; null when there is none.
	 */
	public IPOPrice getActualPrice(Transaction trans, long customerID, Date endDate) throws ServerArchipelException
	{
		// Example: a customer has prices starting on the 1st and the 20th and the date asked is
		// the 15th. Only the 1st passes STARTDATE <= ?, so its id comes first and is loaded. Rows
		// sharing a start date come in no fixed order, and PRIORITY plays no part in the choice.
		ArrayList<Long> ids = loadIDs(trans, "and STARTDATE <= ? order by STARTDATE desc", Long.valueOf(customerID), endDate);
		if (ids.isEmpty())
			return null;
		// The query gives only the id; loadInfo fills in the rest with one more select.
		CustomerRestockingFeePrice price = new CustomerRestockingFeePrice(ids.get(0).longValue());
		loadInfo(trans, price);
		return price;
	}

	/**
	 * Removes every price of the customer (all callers pass false for the flag).
	 */
	public void removeAll(Transaction trans, long customerID, boolean flag) throws ServerArchipelException
	{
		// An empty condition leaves only the customer filter, so every row of the customer is
		// deleted one at a time through remove.
		for (Long id : loadIDs(trans, "", Long.valueOf(customerID)))
			remove(trans, id.longValue());
	}

	/**
	 * Replaces the prices of the customer by those of the list (but the ones flagged removed).
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList prices) throws ServerArchipelException
	{
		// The old rows go first, so a null or empty list leaves the customer with no prices at
		// all.
		removeAll(trans, customerID, false);
		if (prices == null)
			return;
		for (Object o : prices)
		{
			// Any element that is not a CustomerRestockingFeePrice fails this cast.
			CustomerRestockingFeePrice price = (CustomerRestockingFeePrice) o;
			if (price.getDbFlag() == 'D')
				continue;
			// create assigns the id, which updateColumn needs in order to attach the row to the
			// customer, so these two steps must stay in this order.
			long id = create(trans, price);
			updateColumn(trans, "CUSTOMERRESTOCKINGFEEPRICE", "CUSTOMER_ID", id, Long.valueOf(customerID));
		}
	}
}
