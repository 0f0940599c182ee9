/*
 * Maps AggSupplierProductSize objects, the sizes of an aggregated supplier product, to
 * AGGSUPPLIERPRODUCTSIZE rows. Most queries go through select, which binds positional ID
 * parameters and then criteria, reads the rows and afterwards loads each size's SizeDefinition
 * through pdSizeDefinition. selectID returns the first ID for the lookups that join back orders or
 * laundry product sizes through PRODSIZEAGGSUPPLPRODSIZE to an active supplier product of a given
 * supplier. Removal first deletes those link rows. storeAll assigns every listed size to one
 * supplier product before applying its flag.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of AggSupplierProductSize: the rows of table AGGSUPPLIERPRODUCTSIZE, the sizes in
 * which an aggregated supplier product is supplied, linked to the laundry's product sizes by
 * PRODSIZEAGGSUPPLPRODSIZE.
 */
@Repository
public class PDAggSupplierProductSize extends PersistenceDelegate<AggSupplierProductSize> implements IPDAggSupplierProductSize
{
	/**
	 * Column 1 is the ID. readData reads from column 2 in exactly this order.
	 */
	private static final String COLUMNS = "ASPS.AGGSUPPLIERPRODUCTSIZE_ID, ASPS.AGGSUPPLIERPRODUCT_ID, ASPS.SIZEDEFINITION_ID, ASPS.ORDERTERMSLEVEL, ASPS.PRICETERMSLEVEL, "
			+ "ASPS.SYSTEMUSER_ID, ASPS.TIMESTAMP ";

	/** The supplier products that are active today (alias ASP). */
	private static final String ASP_ACTIVE = "ASP.DATEACTIVE <= sysdate and (ASP.DATEINACTIVE is null or ASP.DATEINACTIVE > sysdate)";

	/**
	 * Loads the SizeDefinition referenced by each supplier product size in loadDetails.
	 */
	private IPDSizeDefinition pdSizeDefinition;

	public PDAggSupplierProductSize()
	{
		TABLENAME = "AGGSUPPLIERPRODUCTSIZE";
		TABLENAME_ID = "AGGSUPPLIERPRODUCTSIZE_ID";
		CREATE = "insert into AGGSUPPLIERPRODUCTSIZE (AGGSUPPLIERPRODUCT_ID, SIZEDEFINITION_ID, ORDERTERMSLEVEL, PRICETERMSLEVEL, SYSTEMUSER_ID, TIMESTAMP, "
				+ "AGGSUPPLIERPRODUCTSIZE_ID) values (" + getParams(7) + ")";
		LOAD = "select " + COLUMNS + "from AGGSUPPLIERPRODUCTSIZE ASPS where ASPS.AGGSUPPLIERPRODUCTSIZE_ID = ?";
		STORE = "update AGGSUPPLIERPRODUCTSIZE set AGGSUPPLIERPRODUCT_ID = ?, SIZEDEFINITION_ID = ?, ORDERTERMSLEVEL = ?, PRICETERMSLEVEL = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where AGGSUPPLIERPRODUCTSIZE_ID = ?";
		REMOVE = "delete from AGGSUPPLIERPRODUCTSIZE where AGGSUPPLIERPRODUCTSIZE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, AggSupplierProductSize obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readData(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private void readData(ResultSet rs, AggSupplierProductSize obj) throws SQLException
	{
		int idx = 2;
		// No wasNull check here: a NULL parent or size would come back as an object with ID 0.
		obj.setAggSupplierProduct(new AggSupplierProduct(rs.getLong(idx++)));
		obj.setSize(new SizeDefinition(rs.getLong(idx++)));
		obj.setOrderTermsLevel(rs.getInt(idx++));
		obj.setPriceTermsLevel(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * The size of the supplier product size, loaded.
	 */
	@Override
	public void loadDetails(Transaction trans, AggSupplierProductSize obj) throws ServerArchipelException
	{
		// A size without a SizeDefinition is left as it is.
		if (obj.getSize() != null)
			pdSizeDefinition.loadInfo(trans, obj.getSize());
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, AggSupplierProductSize obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, AggSupplierProductSize obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, AggSupplierProductSize obj, long sysUserID, boolean createOperation) throws Exception
	{
		// A new row takes the next ID of the table. An update uses the object's ID, bound last for
		// the WHERE clause.
		long id = createOperation ? getTableNextID(conn, "AGGSUPPLIERPRODUCTSIZE") : obj.getID();
		int index = 1;
		// The supplier product and the size must both be set, since their IDs are read directly
		// without a null check.
		stmt.setLong(index++, obj.getAggSupplierProduct().getID());
		stmt.setLong(index++, obj.getSize().getID());
		stmt.setInt(index++, obj.getOrderTermsLevel());
		stmt.setInt(index++, obj.getPriceTermsLevel());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		// An update that matches no row is reported as NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setID(id);
		obj.setTimestamp(now);
		return createOperation ? id : 0;
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// The links to laundry product sizes are deleted before the size row so that none refers
		// to the removed ID.
		removeRecords(trans, "PRODSIZEAGGSUPPLPRODSIZE", "AGGSUPPLIERPRODUCTSIZE_ID", id);
	}

	/**
	 * The supplier product sizes that the query (COLUMNS first) selects, each with its size
	 * loaded.
	 */
	private ArrayList<AggSupplierProductSize> select(Transaction trans, String sql, SelectionCriteria sc, long... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AggSupplierProductSize> result = new ArrayList<AggSupplierProductSize>();
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			int index = 1;
			// The fixed ID parameters fill the first positions. Criteria parameters are bound from
			// the position after them, so the SQL must place the fixed placeholders before the
			// criteria text.
			for (long param : params)
				stmt.setLong(index++, param);
			if (sc != null)
				doBindVariables(index, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				AggSupplierProductSize asps = new AggSupplierProductSize(rs.getLong(1));
				readData(rs, asps);
				result.add(asps);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Sizes are loaded only after the result set and statement are closed, so these further
		// queries never run while the first is still open.
		for (AggSupplierProductSize asps : result)
			loadDetails(trans, asps);
		return result;
	}

	private long selectID(Transaction trans, String sql, long... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			rs = stmt.executeQuery();
			// Only the first row counts. The queries sort by the supplier product size ID, so the
			// lowest ID wins when several match.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * The sizes of the active supplier products that the criteria (on the columns of
	 * AGGSUPPLIERPRODUCTSIZE, alias ASPS) select: those a purchase order line can be given.
	 */
	@Override
	public ArrayList getAggSupplierProductSizeCollectionForPurchaseOrderLine(Transaction trans, SelectionCriteria condition) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(condition);
		// The criteria are passed on only when they produced a condition, so select never binds
		// criteria that have no placeholder in the SQL.
		return select(trans, "select " + COLUMNS + "from AGGSUPPLIERPRODUCTSIZE ASPS, AGGSUPPLIERPRODUCT ASP where ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID and "
				+ ASP_ACTIVE + (sqlWhere != null ? " and " + sqlWhere : "") + " order by ASP.CODE, ASPS.AGGSUPPLIERPRODUCTSIZE_ID", sqlWhere != null ? condition : null);
	}

	/**
	 * The supplier product size of the supplier that supplies the product size of the back order
	 * (BACKORDERWOL); 0 when there is none.
	 */
	@Override
	public long getAggSupplierProductSizeForBackOrderWOL(Transaction trans, long backOrderWOLID, long supplierID) throws ServerArchipelException
	{
		// The path runs from back order to stock reservation to stock definition item, giving the
		// product and size, then through the link table to the size of an active supplier product
		// of the given supplier. A missing step along this chain gives 0.
		return selectID(trans, "select PSA.AGGSUPPLIERPRODUCTSIZE_ID from BACKORDERWOL BO, STOCKRESERVATIONPERGRADE SRPG, STOCKDEFINITIONPERITEM SDPI, "
				+ "PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCTSIZE ASPS, AGGSUPPLIERPRODUCT ASP where BO.BACKORDERWOL_ID = ? "
				+ "and SRPG.STOCKRESERVATIONPERGRADE_ID = BO.STOCKRESERVATIONPERGRADE_ID and SDPI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID "
				+ "and PSA.PRODUCT_ID = SDPI.PRODUCT_ID and PSA.SIZEDEFINITION_ID = SDPI.SIZEDEFINITION_ID and ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSA.AGGSUPPLIERPRODUCTSIZE_ID "
				+ "and ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID and ASP.SUPPLIER_ID = ? and " + ASP_ACTIVE + " order by PSA.AGGSUPPLIERPRODUCTSIZE_ID",
				backOrderWOLID, supplierID);
	}

	/**
	 * As getAggSupplierProductSizeForBackOrderWOL, for a back order of an emblem (BACKORDERWOLE).
	 */
	@Override
	public long getAggSupplierProductSizeForBackOrderWOLE(Transaction trans, long backOrderWOLEID, long supplierID) throws ServerArchipelException
	{
		return selectID(trans, "select PSA.AGGSUPPLIERPRODUCTSIZE_ID from BACKORDERWOLE BO, STOCKRESERVATIONPERGRADE SRPG, STOCKDEFINITIONPERITEM SDPI, "
				+ "PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCTSIZE ASPS, AGGSUPPLIERPRODUCT ASP where BO.BACKORDERWOLE_ID = ? "
				+ "and SRPG.STOCKRESERVATIONPERGRADE_ID = BO.STOCKRESERVATIONPERGRADE_ID and SDPI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID "
				+ "and PSA.PRODUCT_ID = SDPI.PRODUCT_ID and PSA.SIZEDEFINITION_ID = SDPI.SIZEDEFINITION_ID and ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSA.AGGSUPPLIERPRODUCTSIZE_ID "
				+ "and ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID and ASP.SUPPLIER_ID = ? and " + ASP_ACTIVE + " order by PSA.AGGSUPPLIERPRODUCTSIZE_ID",
				backOrderWOLEID, supplierID);
	}

	/**
	 * The active sizes of the supplier product that are linked to the laundry's product size.
	 */
	@Override
	public List getAggSupplierProductSizesForManualPREQ(Transaction trans, long aggSupplierProductID, long laundryProductID, long laundrySizeID) throws ServerArchipelException
	{
		// No criteria are used, and the three IDs are bound in the order of their placeholders.
		// The exists test keeps only sizes linked to the given product and size.
		return select(trans, "select " + COLUMNS + "from AGGSUPPLIERPRODUCTSIZE ASPS, AGGSUPPLIERPRODUCT ASP where ASPS.AGGSUPPLIERPRODUCT_ID = ? "
				+ "and ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID and " + ASP_ACTIVE + " and exists (select 1 from PRODSIZEAGGSUPPLPRODSIZE PSA "
				+ "where PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID and PSA.PRODUCT_ID = ? and PSA.SIZEDEFINITION_ID = ?) "
				+ "order by ASPS.AGGSUPPLIERPRODUCTSIZE_ID", null, aggSupplierProductID, laundryProductID, laundrySizeID);
	}

	/**
	 * The active supplier product size of the supplier for the laundry's product size; 0 when
	 * there is none.
	 */
	@Override
	public long getAggSupplierProductSizesForSupplier(Transaction trans, long supplierID, long productID, long sizeID) throws ServerArchipelException
	{
		return selectID(trans, "select PSA.AGGSUPPLIERPRODUCTSIZE_ID from PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCTSIZE ASPS, AGGSUPPLIERPRODUCT ASP "
				+ "where PSA.PRODUCT_ID = ? and PSA.SIZEDEFINITION_ID = ? and ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSA.AGGSUPPLIERPRODUCTSIZE_ID "
				+ "and ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID and ASP.SUPPLIER_ID = ? and " + ASP_ACTIVE + " order by PSA.AGGSUPPLIERPRODUCTSIZE_ID",
				productID, sizeID, supplierID);
	}

	/**
	 * The supplier product sizes that the criteria (on the columns of AGGSUPPLIERPRODUCTSIZE,
	 * alias ASPS) select.
	 */
	@Override
	public ArrayList<AggSupplierProductSize> getAllAggSupplierProductSizes(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(sc);
		return select(trans, "select " + COLUMNS + "from AGGSUPPLIERPRODUCTSIZE ASPS" + (sqlWhere != null ? " where " + sqlWhere : "")
				+ " order by ASPS.AGGSUPPLIERPRODUCT_ID, ASPS.AGGSUPPLIERPRODUCTSIZE_ID", sqlWhere != null ? sc : null);
	}

	/**
	 * The sizes of the supplier product, each with its size loaded, in the order of the size code.
	 */
	@Override
	public ArrayList loadAll(Transaction trans, long aggSupplierProductID) throws ServerArchipelException
	{
		// SIZEDEFINITION is joined only to sort by its code. Each row still comes from COLUMNS of
		// AGGSUPPLIERPRODUCTSIZE.
		return select(trans, "select " + COLUMNS + "from AGGSUPPLIERPRODUCTSIZE ASPS, SIZEDEFINITION SD where ASPS.AGGSUPPLIERPRODUCT_ID = ? "
				+ "and SD.SIZEDEFINITION_ID = ASPS.SIZEDEFINITION_ID order by SD.CODE", null, aggSupplierProductID);
	}

	/**
	 * Writes the sizes of the supplier product by their flag ('I' added, 'U' changed, 'D'
	 * removed).
	 */
	@Override
	public void storeAll(Transaction trans, long aggSupplierProductID, ArrayList supplierProductSizes) throws ServerArchipelException
	{
		if (supplierProductSizes == null)
			return;
		for (Object o : supplierProductSizes)
		{
			AggSupplierProductSize asps = (AggSupplierProductSize) o;
			// Every element is reassigned to this supplier product, even those flagged 'D' or
			// carrying no flag.
			asps.setAggSupplierProduct(new AggSupplierProduct(aggSupplierProductID));
			// Objects with other flags are not written. 'D' without a positive ID has no row to
			// delete.
			if (asps.getDbFlag() == 'I')
				create(trans, asps);
			else if (asps.getDbFlag() == 'U')
				store(trans, asps);
			else if (asps.getDbFlag() == 'D' && asps.getID() > 0)
				remove(trans, asps.getID());
		}
	}
}
