/*
 * Maps GeneralSalesPrice objects to the GENERALSALESPRICE table, including the volume a price
 * holds from and its creation and ratification data. The constructor sets the base's SQL strings.
 * create and store go through createOrStore, which binds fields in CREATE/STORE order. loadInfo
 * reads them back in LOAD order, which places the user and timestamp earlier. loadAll lists one
 * price list's prices, latest start date first. isPriceForVolume1 counts volume-1 prices of a
 * product and size in a list.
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
import obvatia.bl.customer.GeneralSalesPrice;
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
public class PDGeneralSalesPrice extends PersistenceDelegate<GeneralSalesPrice> implements IPDGeneralSalesPrice
{
	public PDGeneralSalesPrice()
	{
		TABLENAME = "GENERALSALESPRICE";
		TABLENAME_ID = "GENERALSALESPRICE_ID";
		// Fifteen columns, matched by getParams(15).
		CREATE = "insert into GENERALSALESPRICE (" +
				"GENERALSALESPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, PRODUCT_ID, " +
				"SIZEDEFINITION_ID, VOLUMEPRICE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, " +
				"RATIFICATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")";
		STORE = "update GENERALSALESPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, " +
				"VOLUMEPRICE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, RATIFICATIONUSER_ID = ?, " +
				"RATIFICATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where GENERALSALESPRICE_ID = ?";
		// the volume is the quantity from which the price holds (VOLUMEPRICE, as the price lookups read it)
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, " +
				"TIMESTAMP, VOLUMEPRICE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " +
				"from GENERALSALESPRICE where GENERALSALESPRICE_ID = ?";
		REMOVE = "delete from GENERALSALESPRICE where GENERALSALESPRICE_ID = ?";
		// The for update select locks the row while the last user and timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALSALESPRICE where GENERALSALESPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, GeneralSalesPrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Trace: on create the id is 1 and the twelve fields 2 to 13, so 14 is handed on for
		// SYSTEMUSER_ID and TIMESTAMP at 14 and 15. On store the fields take 1 to 12, so 13 is
		// handed on, with the key last at 15.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new id comes from getTableNextID and is set on the object before the insert
			// runs.
			id = getTableNextID(conn, "GENERALSALESPRICE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		// Null references go in as SQL NULL and come back as null in loadInfo.
		if (obj.getGeneralPriceList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		stmt.setInt(idx++, obj.getPriority());
		if (obj.getProduct() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProduct().getID());
		if (obj.getSizeDefinition() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		// The volume is bound as an int at VOLUMEPRICE, the column isPriceForVolume1 tests for 1.
		stmt.setInt(idx++, obj.getVolume());
		// Creation and ratification user ids are bound with setLong, so they are always written as
		// numbers; an id of 0 is stored as 0, not NULL.
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, obj.getRatificationUserID());
		stmt.setTimestamp(idx++, obj.getRatificationTimestamp());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GeneralSalesPrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GeneralSalesPrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GeneralSalesPrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The indices below follow LOAD's select list, which starts at PRICE.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setPriority(rs.getInt(idx++));
			// wasNull after getLong tells a NULL column from an id, as getLong gives 0 for both.
			long productID = rs.getLong(idx++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long sizeDefinitionID = rs.getLong(idx++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			// Unlike CREATE and STORE, LOAD has SYSTEMUSER_ID and TIMESTAMP at 7 and 8, before
			// VOLUMEPRICE at 9, and these reads follow LOAD. Moving a column in one of the two
			// alone shifts every later field.
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			obj.setVolume(rs.getInt(idx++));
			obj.setCreationUserID(rs.getLong(idx++));
			obj.setCreationTimestamp(rs.getTimestamp(idx++));
			obj.setRatificationStartDate(rs.getDate(idx++));
			obj.setRatificationUserID(rs.getLong(idx++));
			obj.setRatificationTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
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
		ArrayList<GeneralSalesPrice> result = new ArrayList<GeneralSalesPrice>();
		try
		{
			// No criteria, or a null clause from getSQLWhere, leaves only the price list filter;
			// otherwise the clause is appended with and.
			String where = (sc == null) ? null : getSQLWhere(sc);
			stmt = trans.getConnection().prepareStatement("select GENERALSALESPRICE_ID from GENERALSALESPRICE where GENERALPRICELIST_ID = ?"
					+ ((where == null) ? "" : " and " + where) + " order by STARTDATE desc");
			stmt.setLong(1, generalPriceListID);
			// Criteria variables begin at parameter 2, after the price list id.
			if (where != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			// If ExceptionHandlerServer.handle returns, the ids gathered so far are still loaded
			// below.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Loading happens only after the id query is closed; the list keeps the
		// latest-start-date-first order.
		for (Long id : ids)
		{
			GeneralSalesPrice price = new GeneralSalesPrice(id.longValue());
			loadInfo(trans, price);
			result.add(price);
		}
		return result;
	}

	/**
	 * Whether the general price list has a price for volume 1 of the product and size: with
	 * mode 0 another one than the price given, otherwise any.
	 */
	public boolean isPriceForVolume1(Transaction trans, long prod_id, long size_id, long gpl_id, long gsp_id, int mode) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Mode 0 adds the exclusion of gsp_id, and the fourth parameter is bound only in that
			// case, so the placeholder count always matches; other modes ignore gsp_id. Rows with
			// a NULL product or size never match the = conditions.
			stmt = trans.getConnection().prepareStatement("select count(*) from GENERALSALESPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? "
					+ "and SIZEDEFINITION_ID = ? and VOLUMEPRICE = 1" + (mode == 0 ? " and GENERALSALESPRICE_ID <> ?" : ""));
			stmt.setLong(1, gpl_id);
			stmt.setLong(2, prod_id);
			stmt.setLong(3, size_id);
			if (mode == 0)
				stmt.setLong(4, gsp_id);
			rs = stmt.executeQuery();
			// count(*) gives one row. For example, if the only volume-1 price for the product and
			// size in the list is gsp_id 7, the count is 0 in mode 0, giving false, and 1 in any
			// other mode, giving true.
			return rs.next() && rs.getInt(1) > 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns after an SQL error; the answer
		// is then false.
		return false;
	}
}
