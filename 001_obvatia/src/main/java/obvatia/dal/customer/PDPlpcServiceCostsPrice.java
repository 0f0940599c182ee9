/*
 * Persists service costs prices in PLPCSERVICECOSTSPRICE. Each is a price of some price type from
 * a start date, tied to a customer product line or a general price list, with a priority.
 * createOrStore and loadInfo handle single rows with the SQL set in the constructor. loadWhere
 * finds keys with a given where clause and loads each row through loadInfo, and getActualPrice
 * uses it to pick the price valid on a date.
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
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PlpcServiceCostsPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDPlpcServiceCostsPrice extends PersistenceDelegate<PlpcServiceCostsPrice> implements IPDPlpcServiceCostsPrice
{
	public PDPlpcServiceCostsPrice()
	{
		TABLENAME = "PLPCSERVICECOSTSPRICE";
		TABLENAME_ID = "PLPCSERVICECOSTSPRICE_ID";
		CREATE = "insert into PLPCSERVICECOSTSPRICE (" +
				"PLPCSERVICECOSTSPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, PRODUCTLISTPERCUSTOMER_ID, " +
				"PRICETYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update PLPCSERVICECOSTSPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, PRODUCTLISTPERCUSTOMER_ID = ?, " +
				"PRICETYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PLPCSERVICECOSTSPRICE_ID = ?";
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from PLPCSERVICECOSTSPRICE where PLPCSERVICECOSTSPRICE_ID = ?";
		REMOVE = "delete from PLPCSERVICECOSTSPRICE where PLPCSERVICECOSTSPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLPCSERVICECOSTSPRICE where PLPCSERVICECOSTSPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, PlpcServiceCostsPrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "PLPCSERVICECOSTSPRICE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		// A missing general price list or product line is written as null. loadInfo reads a null
		// column back as a null reference through wasNull, not as an object with id 0.
		if (obj.getGeneralPriceList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		stmt.setInt(idx++, obj.getPriority());
		if (obj.getProductListPerCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		stmt.setInt(idx++, obj.getPriceType());
		// The placeholders after PRICETYPE (system user, timestamp and, on store, the key) are
		// left to StatementPDHelper from idx on.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PlpcServiceCostsPrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PlpcServiceCostsPrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PlpcServiceCostsPrice obj) throws Exception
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
			long productListPerCustomerID = rs.getLong(idx++);
			obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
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
	private ArrayList<PlpcServiceCostsPrice> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<PlpcServiceCostsPrice> result = new ArrayList<PlpcServiceCostsPrice>();
		try
		{
			// Only keys are read here. The where text is appended as given, so an order by in it
			// sets the order of the result.
			stmt = trans.getConnection().prepareStatement("select PLPCSERVICECOSTSPRICE.PLPCSERVICECOSTSPRICE_ID from PLPCSERVICECOSTSPRICE where " + where);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// Keys are collected and the statement closed before any row is loaded, so each
			// loadInfo afterwards runs its own query, one per key.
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
			PlpcServiceCostsPrice obj = new PlpcServiceCostsPrice(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The service costs price of the type for the line valid on the date: the latest start date
	 * on or before it.
	 */
	public PlpcServiceCostsPrice getActualPrice(Transaction trans, long plpcID, Date date, int priceType) throws ServerArchipelException
	{
		// Descending start date puts the latest started price first. Example: prices starting on
		// the 1st at 10.0 and on the 15th at 12.0 give 10.0 on the 10th and 12.0 on the 20th;
		// before the 1st nothing matches and null is returned.
		ArrayList<PlpcServiceCostsPrice> al = loadWhere(trans, "PLPCSERVICECOSTSPRICE.PRODUCTLISTPERCUSTOMER_ID = ? and PLPCSERVICECOSTSPRICE.PRICETYPE = ?"
				+ " and PLPCSERVICECOSTSPRICE.STARTDATE <= ? order by PLPCSERVICECOSTSPRICE.STARTDATE desc", Long.valueOf(plpcID), Integer.valueOf(priceType), date);
		return al.isEmpty() ? null : al.get(0);
	}
}
