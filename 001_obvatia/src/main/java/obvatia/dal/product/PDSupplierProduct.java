/*
 * Maps rows of SUPPLIERPRODUCT to SupplierProduct objects. Create, load, store and remove run
 * through the inherited PersistenceDelegate flow, using the SQL strings the constructor sets.
 * Every read goes through select: it binds fixed parameters and then criteria variables, builds
 * each object from the key in column 1 and readData from column 2, and loads each Supplier only
 * after its own statement is closed. The purchasing and pricing lookups then call loadPrices to
 * attach the purchase price and the volume discount prices for a date. COLUMNS, readData, CREATE,
 * STORE and createOrStore must keep the same column order.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProdVolumeDiscountPrice;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of SupplierProduct: the rows of table SUPPLIERPRODUCT, linked to the product sizes
 * it supplies by PRODUCTSIZEPERSUPPRODUCT. The actual price is the purchase price of
 * SUPPLIERPRODUCTPRICE valid at a date; the volume discount prices come from
 * IPDSupplierProdVolumeDiscountPrice.
 */
@Repository
public class PDSupplierProduct extends PersistenceDelegate<SupplierProduct> implements IPDSupplierProduct
{
	/**
	 * The key comes first, and readData reads the 13 fields after it from index 2 on. Every select
	 * query starts with this list. The trailing space lets "from" follow directly.
	 */
	private static final String COLUMNS = "SP.SUPPLIERPRODUCT_ID, SP.SUPPLIER_ID, SP.SUPPLIERPRODUCTCODE, SP.SUPPLIERSIZECODE, SP.BOXQUANTITY, SP.MINORDERQTY, "
			+ "SP.DELIVERYDAYS, SP.PACKING, SP.REMARK, SP.TURNOVERGROUP_ID, SP.ACTIVE, SP.UNIQUEITEMS, SP.SYSTEMUSER_ID, SP.TIMESTAMP ";

	/**
	 * Used by select and getSuppliersFromProductSupplier to fill each referenced Supplier. It must
	 * be set before those methods run, because nothing in this class assigns it.
	 */
	private IPDSupplier pdSupplier;
	/**
	 * Used only by loadPrices, to fetch the volume discount prices for the same date as the actual
	 * price.
	 */
	private IPDSupplierProdVolumeDiscountPrice pdSupplierProdVolumeDiscountPrice;

	public PDSupplierProduct()
	{
		TABLENAME = "SUPPLIERPRODUCT";
		TABLENAME_ID = "SUPPLIERPRODUCT_ID";
		// SUPPLIERPRODUCT_ID is put last so that createOrStore binds insert and update
		// identically. In both statements the key is parameter 14, after the 13 data columns.
		CREATE = "insert into SUPPLIERPRODUCT (SUPPLIER_ID, SUPPLIERPRODUCTCODE, SUPPLIERSIZECODE, BOXQUANTITY, MINORDERQTY, DELIVERYDAYS, PACKING, REMARK, "
				+ "TURNOVERGROUP_ID, ACTIVE, UNIQUEITEMS, SYSTEMUSER_ID, TIMESTAMP, SUPPLIERPRODUCT_ID) values (" + getParams(14) + ")";
		LOAD = "select " + COLUMNS + "from SUPPLIERPRODUCT SP where SP.SUPPLIERPRODUCT_ID = ?";
		STORE = "update SUPPLIERPRODUCT set SUPPLIER_ID = ?, SUPPLIERPRODUCTCODE = ?, SUPPLIERSIZECODE = ?, BOXQUANTITY = ?, MINORDERQTY = ?, DELIVERYDAYS = ?, "
				+ "PACKING = ?, REMARK = ?, TURNOVERGROUP_ID = ?, ACTIVE = ?, UNIQUEITEMS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIERPRODUCT_ID = ?";
		REMOVE = "delete from SUPPLIERPRODUCT where SUPPLIERPRODUCT_ID = ?";
	}

	/**
	 * stmt is prepared from LOAD. A missing row raises SQLException with the NO_DATA_FOUND code.
	 * Reading starts at index 2 because column 1 is the key, which obj already holds.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SupplierProduct obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readData(rs, obj, 2);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads the columns of COLUMNS that follow the key, from index idx on.
	 */
	private int readData(ResultSet rs, SupplierProduct obj, int idx) throws SQLException
	{
		// getLong gives 0 for SQL NULL, so wasNull must be checked right after it to tell "no
		// supplier" from key 0. TURNOVERGROUP_ID below uses the same check.
		long supplierID = rs.getLong(idx++);
		obj.setSupplier(rs.wasNull() ? null : new Supplier(supplierID));
		obj.setSupplierProductCode(rs.getString(idx++));
		obj.setSupplierSizeCode(rs.getString(idx++));
		obj.setBoxQuantity(rs.getLong(idx++));
		obj.setMinOrderQty(rs.getLong(idx++));
		obj.setDeliveryDays(rs.getInt(idx++));
		obj.setPacking(rs.getInt(idx++));
		obj.setRemark(rs.getString(idx++));
		long turnoverGroupID = rs.getLong(idx++);
		obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
		// The flags are stored as 'Y'/'N'. Any other value, including NULL, reads as false.
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setUnique("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Gives one past the last column read: starting at 2 it gives 15, so a query that adds
		// columns after COLUMNS could read on from there.
		return idx;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SupplierProduct obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SupplierProduct obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * For create, the key is the next one from getTableNextID; for store, it is obj's own key.
	 * Either way the key is bound last, at position 14. Only an update that touches zero rows
	 * throws NO_DATA_FOUND; the insert row count is not checked. Gives the new key for create and
	 * 0 for store.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, SupplierProduct obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = createOperation ? getTableNextID(conn, "SUPPLIERPRODUCT") : obj.getID();
		int index = 1;
		if (obj.getSupplier() != null)
			stmt.setLong(index++, obj.getSupplier().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.getSupplierProductCode());
		stmt.setString(index++, obj.getSupplierSizeCode());
		stmt.setLong(index++, obj.getBoxQuantity());
		stmt.setLong(index++, obj.getMinOrderQty());
		stmt.setInt(index++, obj.getDeliveryDays());
		stmt.setInt(index++, obj.getPacking());
		stmt.setString(index++, obj.getRemark());
		if (obj.getTurnoverGroup() != null)
			stmt.setLong(index++, obj.getTurnoverGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.isActive() ? "Y" : "N");
		stmt.setString(index++, obj.isUnique() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The same instant is written to the row and set on obj, so after the call the object's
		// timestamp matches the stored one.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Only after a successful executeUpdate does obj get its key and timestamp, so a failed
		// insert leaves obj without a new key.
		obj.setID(id);
		obj.setTimestamp(now);
		return createOperation ? id : 0;
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// The rows in the three tables keyed by SUPPLIERPRODUCT_ID are deleted in the same
		// transaction before the SUPPLIERPRODUCT row itself. This leaves no size links, purchase
		// prices or volume discount prices for a removed key.
		removeRecords(trans, "PRODUCTSIZEPERSUPPRODUCT", "SUPPLIERPRODUCT_ID", id);
		removeRecords(trans, "SUPPLIERPRODUCTPRICE", "SUPPLIERPRODUCT_ID", id);
		removeRecords(trans, "SUPPLIERPRODVOLDISCPRICE", "SUPPLIERPRODUCT_ID", id);
	}

	/**
	 * The supplier products that the query selects (COLUMNS first), with their supplier loaded.
	 */
	private ArrayList<SupplierProduct> select(Transaction trans, String sql, Object[] params, SelectionCriteria sc, int maxRows) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SupplierProduct> result = new ArrayList<SupplierProduct>();
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// Fixed params take the first placeholders, and the criteria variables are bound from
			// the next index on. The SQL must therefore put the fixed "?" before the criteria
			// clause. For example, with two params the criteria start at index 3.
			int index = 1;
			if (params != null)
				for (Object param : params)
					stmt.setObject(index++, param);
			if (sc != null)
				doBindVariables(index, stmt, sc);
			rs = stmt.executeQuery();
			// maxRows of 0 or less means no limit. With 1, the loop stops after the first row,
			// which is how selectFirst gets only the top row of the query's order.
			while (rs.next() && (maxRows <= 0 || result.size() < maxRows))
			{
				SupplierProduct sp = new SupplierProduct(rs.getLong(1));
				readData(rs, sp, 2);
				result.add(sp);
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
		// Suppliers are loaded after the result set and statement are closed. Each
		// pdSupplier.loadInfo runs its own query on the same transaction, so this costs one query
		// per supplier product that has a supplier.
		for (SupplierProduct sp : result)
			if (sp.getSupplier() != null)
				pdSupplier.loadInfo(trans, sp.getSupplier());
		return result;
	}

	private SupplierProduct selectFirst(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		ArrayList<SupplierProduct> list = select(trans, sql, params, null, 1);
		// Null when the query matches nothing. Otherwise it is the first row in the query's order
		// by.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Sets the actual price (the purchase price valid at the date, or with date null the last one
	 * created) and the volume discount prices of the supplier product.
	 */
	private void loadPrices(Transaction trans, SupplierProduct sp, Date date) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// With a date, only prices started on or before it are read, latest start first, so
			// the first row is the price valid then. For example, start dates 10 and 20 with date
			// 15 give the one from 10. Without a date, the most recent TIMESTAMP wins, whatever
			// the start date.
			stmt = trans.getConnection().prepareStatement("select SUPPLIERPRODUCTPRICE_ID, STARTDATE, PURCHASEPRICE, SYSTEMUSER_ID, TIMESTAMP "
					+ "from SUPPLIERPRODUCTPRICE where SUPPLIERPRODUCT_ID = ? " + (date != null ? "and STARTDATE <= ? order by STARTDATE desc" : "order by TIMESTAMP desc"));
			stmt.setLong(1, sp.getID());
			if (date != null)
				stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// The purchase price row is held in a SupplierProdVolumeDiscountPrice, of which
				// only key, start date, price, user and timestamp are filled.
				SupplierProdVolumeDiscountPrice price = new SupplierProdVolumeDiscountPrice(rs.getLong(1));
				price.setSupplierProduct(sp);
				price.setStartDate(rs.getDate(2));
				price.setPrice(rs.getDouble(3));
				price.setSystemUserID(rs.getLong(4));
				price.setTimestamp(rs.getTimestamp(5));
				sp.setActualPrice(price);
			}
			else
				sp.setActualPrice(null);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Discount prices use the same date as the actual price, or today when date is null. They
		// are loaded after this statement is closed.
		sp.setAllVolumeDiscountPrices(pdSupplierProdVolumeDiscountPrice.loadAll(trans, sp.getID(),
				date != null ? date : new Date(System.currentTimeMillis()), true, false));
	}

	/**
	 * The grid of supplier products: the criteria on the columns of SUPPLIERPRODUCT (alias SP).
	 */
	@Override
	public ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// No fixed parameters are used here. sc goes to select only when it produced a where
		// clause, so its variables are bound from index 1, and an empty criteria binds nothing.
		String sql = "select " + COLUMNS + "from SUPPLIERPRODUCT SP";
		String sqlWhere = getSQLWhere(sc);
		if (sqlWhere != null)
			sql += " where " + sqlWhere;
		sql += " order by SP.SUPPLIERPRODUCTCODE, SP.SUPPLIERSIZECODE";
		return select(trans, sql, null, sqlWhere != null ? sc : null, 0);
	}

	/**
	 * The supplier products with their actual price. Besides the criteria on the columns of
	 * SUPPLIERPRODUCT: filterOnSupplierType ("Int": internal suppliers, "Ext": external ones),
	 * selectForStockRoomID (suppliers of the stock room), selectForSupplierID, selectForProductID
	 * and selectForSizeDefinitionID (supplier products of the product size).
	 */
	@Override
	public ArrayList getCollectionForSupplierType(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// SP.ACTIVE = 'Y' is always in the where clause, so every condition added below can simply
		// start with "and".
		StringBuilder sql = new StringBuilder("select " + COLUMNS + "from SUPPLIERPRODUCT SP where SP.ACTIVE = 'Y' ");
		ArrayList<Object> params = new ArrayList<Object>();
		long productID = 0;
		long sizeDefinitionID = 0;
		if (sc != null)
		{
			// Each pseudo-field is removed from sc once it has been turned into SQL, so
			// getSQLWhere later sees only real SUPPLIERPRODUCT columns. Note that this changes the
			// caller's criteria object.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("filterOnSupplierType");
			if (co != null)
			{
				sql.append("and exists (select 1 from SUPPLIER S where S.SUPPLIER_ID = SP.SUPPLIER_ID and S.SUPPLIERTYPE = ?) ");
				// "Int" selects SUPPLIERTYPE 1, and any other value selects 0.
				params.add(Integer.valueOf("Int".equals(co.value) ? 1 : 0));
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("selectForStockRoomID");
			if (co != null)
			{
				sql.append("and exists (select 1 from STOCKROOMSUPPLIER SRS where SRS.STOCKROOM_ID = ? and SRS.SUPPLIER_ID = SP.SUPPLIER_ID) ");
				params.add(co.value);
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("selectForSupplierID");
			if (co != null)
			{
				sql.append("and SP.SUPPLIER_ID = ? ");
				params.add(co.value);
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("selectForProductID");
			if (co != null)
			{
				// The product and size are only collected here, and the size counts only together
				// with a product. Product 7 with size 0 matches any size of product 7; size 3
				// without a product adds no filter.
				productID = ((Number) co.value).longValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("selectForSizeDefinitionID");
			if (co != null)
			{
				sizeDefinitionID = ((Number) co.value).longValue();
				sc.removeCondition(co);
			}
		}
		if (productID > 0)
		{
			sql.append("and exists (select 1 from PRODUCTSIZEPERSUPPRODUCT PSS where PSS.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and PSS.PRODUCT_ID = ? ");
			params.add(Long.valueOf(productID));
			if (sizeDefinitionID > 0)
			{
				sql.append("and PSS.SIZEDEFINITION_ID = ? ");
				params.add(Long.valueOf(sizeDefinitionID));
			}
			sql.append(") ");
		}
		// The criteria clause comes after all fixed conditions, matching select's binding of
		// params first and criteria after.
		String sqlWhere = getSQLWhere(sc);
		if (sqlWhere != null)
			sql.append("and ").append(sqlWhere).append(" ");
		// Ordered by supplier name through a scalar subquery, then by product code.
		sql.append("order by (select S.NAME from SUPPLIER S where S.SUPPLIER_ID = SP.SUPPLIER_ID), SP.SUPPLIERPRODUCTCODE");
		ArrayList<SupplierProduct> result = select(trans, sql.toString(), params.toArray(), sqlWhere != null ? sc : null, 0);
		// One "today" is shared by all rows. loadPrices runs its own queries for every supplier
		// product in the result.
		Date today = new Date(System.currentTimeMillis());
		for (SupplierProduct sp : result)
			loadPrices(trans, sp, today);
		return result;
	}

	/**
	 * The supplier product of the stock definition's product size from the supplier with the given
	 * purchase priority.
	 */
	@Override
	public SupplierProduct getSuppProdForPurchasingByPrio(Transaction trans, long stockDefinitionPerItemID, int prio) throws ServerArchipelException
	{
		// The stock definition's product and size lead to the linked supplier products.
		// PURCHASEPRIORITY is only filtered on, not read. If several active supplier products
		// share the priority, the lowest key wins, and its prices are loaded as of today.
		SupplierProduct sp = selectFirst(trans, "select " + COLUMNS + "from STOCKDEFINITIONPERITEM SDPI, PRODUCTSIZEPERSUPPRODUCT PSS, SUPPLIERPRODUCT SP "
				+ "where SDPI.STOCKDEFINITIONPERITEM_ID = ? and PSS.PRODUCT_ID = SDPI.PRODUCT_ID and PSS.SIZEDEFINITION_ID = SDPI.SIZEDEFINITION_ID "
				+ "and SP.SUPPLIERPRODUCT_ID = PSS.SUPPLIERPRODUCT_ID and SP.ACTIVE = 'Y' and SP.PURCHASEPRIORITY = ? order by SP.SUPPLIERPRODUCT_ID",
				new Object[] { Long.valueOf(stockDefinitionPerItemID), Integer.valueOf(prio) });
		if (sp != null)
			loadPrices(trans, sp, new Date(System.currentTimeMillis()));
		return sp;
	}

	@Override
	public PersistentObject getSupplierProductAndPriceForDate(Transaction trans, long supplierID, long productID, long sizeID, Date date) throws ServerArchipelException
	{
		// A null date makes loadPrices take the most recently created price instead of the one
		// valid on a date.
		SupplierProduct sp = getSupplierProductForSuppProdSize(trans, supplierID, productID, sizeID);
		if (sp != null)
			loadPrices(trans, sp, date);
		return sp;
	}

	/**
	 * The supplier product with its price: the one valid today, or (selectActivePrice false) the
	 * last one created.
	 */
	@Override
	public SupplierProduct getSupplierProductForPurchasing(Transaction trans, long supplierProductID, boolean selectActivePrice) throws ServerArchipelException
	{
		// selectActivePrice true prices as of today. False passes null, which picks the price with
		// the latest TIMESTAMP.
		SupplierProduct sp = selectFirst(trans, "select " + COLUMNS + "from SUPPLIERPRODUCT SP where SP.SUPPLIERPRODUCT_ID = ?",
				new Object[] { Long.valueOf(supplierProductID) });
		if (sp != null)
			loadPrices(trans, sp, selectActivePrice ? new Date(System.currentTimeMillis()) : null);
		return sp;
	}

	@Override
	public SupplierProduct getSupplierProductForPurchasing(Transaction trans, long supplierID, long productID, long sizeID, boolean selectActivePrice) throws ServerArchipelException
	{
		SupplierProduct sp = getSupplierProductForSuppProdSize(trans, supplierID, productID, sizeID);
		if (sp != null)
			loadPrices(trans, sp, selectActivePrice ? new Date(System.currentTimeMillis()) : null);
		return sp;
	}

	/**
	 * The active supplier product of the supplier for the product size (without prices).
	 */
	@Override
	public SupplierProduct getSupplierProductForSuppProdSize(Transaction trans, long supplierID, long productID, long sizeID) throws ServerArchipelException
	{
		// If the supplier has several active supplier products for the size, the lowest key is
		// returned.
		return selectFirst(trans, "select " + COLUMNS + "from PRODUCTSIZEPERSUPPRODUCT PSS, SUPPLIERPRODUCT SP "
				+ "where PSS.PRODUCT_ID = ? and PSS.SIZEDEFINITION_ID = ? and SP.SUPPLIERPRODUCT_ID = PSS.SUPPLIERPRODUCT_ID and SP.SUPPLIER_ID = ? "
				+ "and SP.ACTIVE = 'Y' order by SP.SUPPLIERPRODUCT_ID",
				new Object[] { Long.valueOf(productID), Long.valueOf(sizeID), Long.valueOf(supplierID) });
	}

	/**
	 * The active supplier product of the product's default supplier.
	 */
	@Override
	public SupplierProduct getSupplierProductForWeb(Transaction trans, long productID) throws ServerArchipelException
	{
		// The default supplier is PRODUCT.SUPPLIER_ID. The supplier product only has to be linked
		// to the product, in any size. Ties go to the lowest key.
		return selectFirst(trans, "select " + COLUMNS + "from PRODUCT P, SUPPLIERPRODUCT SP where P.PRODUCT_ID = ? and SP.SUPPLIER_ID = P.SUPPLIER_ID "
				+ "and SP.ACTIVE = 'Y' and exists (select 1 from PRODUCTSIZEPERSUPPRODUCT PSS where PSS.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID "
				+ "and PSS.PRODUCT_ID = P.PRODUCT_ID) order by SP.SUPPLIERPRODUCT_ID",
				new Object[] { Long.valueOf(productID) });
	}

	/**
	 * The suppliers (each once, by name) of the supplier products that the criteria (on the
	 * columns of SUPPLIERPRODUCT, alias SP) select.
	 */
	@Override
	public ArrayList getSuppliersFromProductSupplier(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			// The exists subquery returns each supplier once, however many of its products match.
			// The criteria apply to SP inside it and bind from index 1, since there are no other
			// parameters.
			String sqlWhere = getSQLWhere(sc);
			stmt = trans.getConnection().prepareStatement("select S.SUPPLIER_ID from SUPPLIER S where exists (select 1 from SUPPLIERPRODUCT SP "
					+ "where SP.SUPPLIER_ID = S.SUPPLIER_ID" + (sqlWhere != null ? " and " + sqlWhere : "") + ") order by S.NAME");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Each supplier is loaded after the statement is closed, one query each, keeping the name
		// order.
		ArrayList result = new ArrayList();
		for (Long id : ids)
		{
			Supplier supplier = new Supplier(id);
			pdSupplier.loadInfo(trans, supplier);
			result.add(supplier);
		}
		return result;
	}

	/**
	 * {best price, best delivery term}: whether no other supplier of the stock room offers the
	 * product size today at a lower purchase price, and none in fewer delivery days.
	 */
	@Override
	public boolean[] isBestPriceAndTerm(Transaction trans, long supplierID, long productID, long sizeID, long stockRoomID, double price, long deliveryDays)
			throws ServerArchipelException
	{
		// Both flags start true. An aggregate without group by always gives one row, with NULL
		// values when no other supplier qualifies, and wasNull then keeps true.
		boolean[] result = new boolean[] { true, true };
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// For each other active supplier product of the size whose supplier belongs to the
			// stock room, the price used is the one with the latest start date up to sysdate. The
			// query takes the minimum of those prices and of the delivery days.
			stmt = trans.getConnection().prepareStatement("select min((select SPP.PURCHASEPRICE from SUPPLIERPRODUCTPRICE SPP where SPP.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID "
					+ "and SPP.STARTDATE = (select max(SPP2.STARTDATE) from SUPPLIERPRODUCTPRICE SPP2 where SPP2.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID "
					+ "and SPP2.STARTDATE <= sysdate))), min(SP.DELIVERYDAYS) "
					+ "from PRODUCTSIZEPERSUPPRODUCT PSS, SUPPLIERPRODUCT SP, STOCKROOMSUPPLIER SRS "
					+ "where PSS.PRODUCT_ID = ? and PSS.SIZEDEFINITION_ID = ? and SP.SUPPLIERPRODUCT_ID = PSS.SUPPLIERPRODUCT_ID and SP.ACTIVE = 'Y' "
					+ "and SP.SUPPLIER_ID <> ? and SRS.STOCKROOM_ID = ? and SRS.SUPPLIER_ID = SP.SUPPLIER_ID");
			int index = 1;
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, supplierID);
			stmt.setLong(index++, stockRoomID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				double otherPrice = rs.getDouble(1);
				// Only a strictly lower value clears a flag, so a tie still counts as best. With
				// price 10, another minimum of 9.5 gives false, while another minimum of 10 keeps
				// true.
				if (!rs.wasNull() && otherPrice < price)
					result[0] = false;
				long otherDays = rs.getLong(2);
				if (!rs.wasNull() && otherDays < deliveryDays)
					result[1] = false;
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
		return result;
	}
}
