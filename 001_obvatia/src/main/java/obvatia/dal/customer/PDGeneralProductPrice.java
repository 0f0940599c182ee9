/*
 * Provides the persistence shared by the general price tables that hold a price per product and
 * size, with the table name given by the subclass. The constructor builds all SQL templates from
 * that name, createOrStore binds a price for CREATE and STORE, loadInfo reads it back, and loadAll
 * collects the keys of one general price list before loading each price. Binding and reading go by
 * position, so the column order of the templates must match the order of the setters and getters.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralProductPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The prices of the general price lists per product and size in a table of their own (its key
 * column is the table's name with _ID): the emblem and the replacement prices.
 */
public abstract class PDGeneralProductPrice<T extends GeneralProductPrice> extends PersistenceDelegate<T>
{
	protected PDGeneralProductPrice(String table)
	{
		// The key column is always the table name followed by _ID; for GENERALEMBLEMPRICE it is
		// GENERALEMBLEMPRICE_ID.
		TABLENAME = table;
		TABLENAME_ID = table + "_ID";
		CREATE = "insert into " + table + " (" +
				table + "_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, PRODUCT_ID, " +
				"SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update " + table + " set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where " + table + "_ID = ?";
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, " +
				"TIMESTAMP " +
				"from " + table + " where " + table + "_ID = ?";
		REMOVE = "delete from " + table + " where " + table + "_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from " + table + " where " + table + "_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, T obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The key comes from the table of the subclass and is taken before binding, because it
			// is parameter 1 of CREATE.
			id = getTableNextID(conn, TABLENAME);
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		// A missing reference is bound as SQL NULL of type NUMERIC, not as 0.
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
		// On create the key and six values take 1 to 7, so idx is 8 and SYSTEMUSER_ID and
		// TIMESTAMP take 8 and 9, matching getParams(9). On store idx is 7, and the key in the
		// where clause is parameter 9.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, T obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, T obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, T obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			// getLong gives 0 for SQL NULL, so wasNull, called before the next getter, decides
			// whether the reference is null.
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setPriority(rs.getInt(idx++));
			long productID = rs.getLong(idx++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long sizeDefinitionID = rs.getLong(idx++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			// Only the result set is closed; the statement belongs to the caller.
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
		ArrayList<T> result = new ArrayList<T>();
		try
		{
			// The criteria's condition is added after the list's own, and its variables are bound
			// from index 2 because the list key takes 1.
			String where = (sc == null) ? null : getSQLWhere(sc);
			// The key column and the table come from the constructor, so each subclass queries its
			// own table.
			stmt = trans.getConnection().prepareStatement("select " + TABLENAME_ID + " from " + TABLENAME + " where GENERALPRICELIST_ID = ?"
					+ ((where == null) ? "" : " and " + where) + " order by STARTDATE desc");
			stmt.setLong(1, generalPriceListID);
			if (where != null)
				doBindVariables(2, stmt, sc);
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
		try
		{
			// Loading starts only after the key query's result set and statement are closed.
			for (Long id : ids)
			{
				// newEntity builds the price object of type T for the key, which loadInfo then
				// fills.
				T price = newEntity(id.longValue());
				loadInfo(trans, price);
				result.add(price);
			}
		}
		catch (ServerArchipelException e)
		{
			// A ServerArchipelException passes on unchanged, so it is not handled a second time by
			// the generic branch.
			throw e;
		}
		catch (Exception e)
		{
			// Any other exception from building or loading a price goes to the server exception
			// handler.
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}
}
