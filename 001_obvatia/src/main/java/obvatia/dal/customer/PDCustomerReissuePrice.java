/*
 * Maps reissue prices to CUSTOMERREISSUEPRICE rows. create and store bind values through
 * createOrStore, and loadInfo reads one row by key. loadWhere builds lists by first collecting
 * keys and then loading each one, and getActualPrice uses it to pick the price in force on a date.
 * The general price list is kept only as a key: a null reference is written as SQL NULL, and a
 * NULL column comes back as null, never as a list with key 0.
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
import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerReissuePrice extends PersistenceDelegate<CustomerReissuePrice> implements IPDCustomerReissuePrice
{
	public PDCustomerReissuePrice()
	{
		TABLENAME = "CUSTOMERREISSUEPRICE";
		TABLENAME_ID = "CUSTOMERREISSUEPRICE_ID";
		CREATE = "insert into CUSTOMERREISSUEPRICE (" +
				"CUSTOMERREISSUEPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, SYSTEMUSER_ID, " +
				"TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update CUSTOMERREISSUEPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where CUSTOMERREISSUEPRICE_ID = ?";
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERREISSUEPRICE where CUSTOMERREISSUEPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERREISSUEPRICE where CUSTOMERREISSUEPRICE_ID = ?";
		// Reads the last writer and timestamp of one row with for update, which locks that row
		// until the surrounding transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERREISSUEPRICE where CUSTOMERREISSUEPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerReissuePrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create the key is placeholder 1, PRICE 2, STARTDATE 3, GENERALPRICELIST_ID 4 and
		// PRIORITY 5, and the helper starts at 6 for the last two of getParams(7). On store each
		// value moves down by one, so the helper starts at 5 and the key is placeholder 7.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CUSTOMERREISSUEPRICE");
			stmt.setLong(idx++, id);
			// obj holds the new key before the statement runs, so it keeps that key even when
			// execution then fails.
			obj.setID(id);
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		if (obj.getGeneralPriceList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		stmt.setInt(idx++, obj.getPriority());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerReissuePrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerReissuePrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerReissuePrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			// getLong gives 0 for SQL NULL, so wasNull is what tells a missing price list apart
			// from key 0. A present list is rebuilt from its key alone.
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
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<CustomerReissuePrice> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<CustomerReissuePrice> result = new ArrayList<CustomerReissuePrice>();
		try
		{
			// Only keys are selected here. The where text is appended as given, and its
			// placeholders are filled in order from params with setObject.
			stmt = trans.getConnection().prepareStatement("select CUSTOMERREISSUEPRICE.CUSTOMERREISSUEPRICE_ID from CUSTOMERREISSUEPRICE where " + where);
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
		// The full loads run after the key statement and result set are closed, so only one
		// statement is open at a time. Each key costs one more query, so n matches mean n + 1
		// queries.
		for (Long id : ids)
		{
			CustomerReissuePrice obj = new CustomerReissuePrice(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The reissue price of the line valid on the date: the one with the latest start date on or
	 * before it.
	 */
	public CustomerReissuePrice getActualPrice(Transaction trans, long plpcID, Date date) throws ServerArchipelException
	{
		// Example: rows with start dates on days 10, 40 and 90 and a date on day 60 give the rows
		// of days 40 and 10 in that order, so day 40 is returned. A date before day 10 gives no
		// rows and null. Which of two rows with the same start date comes first is left to the
		// database.
		ArrayList<CustomerReissuePrice> al = loadWhere(trans,
				"CUSTOMERREISSUEPRICE.PRODUCTLISTPERCUSTOMER_ID = ? and CUSTOMERREISSUEPRICE.STARTDATE <= ? order by CUSTOMERREISSUEPRICE.STARTDATE desc",
				Long.valueOf(plpcID), date);
		return al.isEmpty() ? null : al.get(0);
	}
}
