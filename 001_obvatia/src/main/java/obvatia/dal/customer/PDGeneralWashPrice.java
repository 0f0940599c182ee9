/*
 * Maps GeneralWashPrice objects to the GENERALWASHPRICE table. A row holds the price, its type,
 * start and end dates, creation and ratification data, and optional product, size and finishing
 * method keys. The constructor sets the base's SQL strings, whose non-key columns come in the same
 * order in CREATE, STORE and LOAD. create and store bind through createOrStore, loadInfo reads in
 * that same order, and loadAll lists one price list's prices, latest start date first.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralWashPrice extends PersistenceDelegate<GeneralWashPrice> implements IPDGeneralWashPrice
{
	public PDGeneralWashPrice()
	{
		TABLENAME = "GENERALWASHPRICE";
		TABLENAME_ID = "GENERALWASHPRICE_ID";
		// Seventeen columns, matching getParams(17); any change must keep CREATE, STORE, LOAD and
		// both mapping methods aligned.
		CREATE = "insert into GENERALWASHPRICE (" +
				"GENERALWASHPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, PRICETYPE, RATIFICATIONSTARTDATE, " +
				"RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, CREATIONUSER_ID, CREATIONTIMESTAMP, ENDDATE, " +
				"PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(17) + ")";
		STORE = "update GENERALWASHPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, PRICETYPE = ?, RATIFICATIONSTARTDATE = ?, " +
				"RATIFICATIONUSER_ID = ?, RATIFICATIONTIMESTAMP = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, " +
				"ENDDATE = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where GENERALWASHPRICE_ID = ?";
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, PRICETYPE, RATIFICATIONSTARTDATE, " +
				"RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, CREATIONUSER_ID, CREATIONTIMESTAMP, ENDDATE, " +
				"PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from GENERALWASHPRICE where GENERALWASHPRICE_ID = ?";
		REMOVE = "delete from GENERALWASHPRICE where GENERALWASHPRICE_ID = ?";
		// The for update select locks the row while its last user and timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALWASHPRICE where GENERALWASHPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, GeneralWashPrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create the id takes 1 and the fourteen fields 2 to 15, so 16 is handed on for
		// SYSTEMUSER_ID and TIMESTAMP at 16 and 17. On store the fields take 1 to 14, so 15 is
		// handed on, and the key is 17.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new id is taken from getTableNextID and set on the object before the insert.
			id = getTableNextID(conn, "GENERALWASHPRICE");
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
		// PRICETYPE is an int code bound as it stands.
		stmt.setInt(idx++, obj.getPriceType());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		// Ratification and creation user ids go through setLong, so they are always written as
		// numbers, 0 included, and never as NULL.
		stmt.setLong(idx++, obj.getRatificationUserID());
		stmt.setTimestamp(idx++, obj.getRatificationTimestamp());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		// ENDDATE is bound between the creation data and PRODUCT_ID, matching its place in CREATE
		// and STORE.
		stmt.setDate(idx++, obj.getEndDate());
		// Missing product, size or finishing method references are written as SQL NULL.
		if (obj.getProduct() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProduct().getID());
		if (obj.getSizeDefinition() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		if (obj.getFinishingMethod() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GeneralWashPrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GeneralWashPrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GeneralWashPrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Reads follow LOAD's select list, which has the same order as CREATE without the key,
			// so index 1 is PRICE.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setPriority(rs.getInt(idx++));
			obj.setPriceType(rs.getInt(idx++));
			obj.setRatificationStartDate(rs.getDate(idx++));
			obj.setRatificationUserID(rs.getLong(idx++));
			obj.setRatificationTimestamp(rs.getTimestamp(idx++));
			obj.setCreationUserID(rs.getLong(idx++));
			obj.setCreationTimestamp(rs.getTimestamp(idx++));
			obj.setEndDate(rs.getDate(idx++));
			// wasNull right after getLong separates a NULL key from a real id, since getLong gives
			// 0 for NULL.
			long productID = rs.getLong(idx++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long sizeDefinitionID = rs.getLong(idx++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			long finishingMethodID = rs.getLong(idx++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			// The statement is passed in and stays open; only the result set is closed.
			DbUtils.close(rs);
		}
	}

	/**
	 * The prices of the general price list (with the further conditions of the criteria), the
	 * latest start date first.
	 */
	public ArrayList loadAll(Transaction trans, long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<GeneralWashPrice> result = new ArrayList<GeneralWashPrice>();
		try
		{
			// No criteria, or a null clause from getSQLWhere, leaves the price list condition
			// alone; otherwise the clause is joined with and.
			String where = (sc == null) ? null : getSQLWhere(sc);
			stmt = trans.getConnection().prepareStatement("select GENERALWASHPRICE_ID from GENERALWASHPRICE where GENERALPRICELIST_ID = ?"
					+ ((where == null) ? "" : " and " + where) + " order by STARTDATE desc");
			stmt.setLong(1, generalPriceListID);
			// Criteria values are bound from parameter 2 on, after the price list id at 1.
			if (where != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			// If ExceptionHandlerServer.handle returns, the loop still loads the ids read before
			// the error.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// The id query is closed before the loads run; each id costs one further query, and the
		// descending STARTDATE order is kept.
		for (Long id : ids)
		{
			GeneralWashPrice price = new GeneralWashPrice(id.longValue());
			loadInfo(trans, price);
			result.add(price);
		}
		return result;
	}
}
