/*
 * Maps AggSupplierPriceTerms objects to AGGSUPPLIERPRICETERMS rows. Each row has up to three
 * nullable parent keys and holds a purchase price for one combination of order quantity, delivery
 * days, prewash and unique coding. ACTIVE_AT_DATE picks, for each such price line, the row with
 * the latest start date not after a bound date. The queries for collections, purchase requisitions
 * and volume prices use it. Integer-typed properties pass through intValue on writing, so a null
 * is stored as 0. storeAll applies the insert, update or delete flag on each object.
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
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.SupplierModel;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of AggSupplierPriceTerms: the rows of table AGGSUPPLIERPRICETERMS, the purchase
 * prices of a supplier model (level 1), an aggregated supplier product (level 2) or one of its
 * sizes (level 3) per order quantity (1: the base price; more: volume prices), delivery days,
 * prewash and unique coding, each valid from its start date until a later one starts.
 */
@Repository
public class PDAggSupplierPriceTerms extends PersistenceDelegate<AggSupplierPriceTerms> implements IPDAggSupplierPriceTerms
{
	/**
	 * Column 1 is the ID. readData reads from column 2 in exactly this order.
	 */
	private static final String COLUMNS = "PT.AGGSUPPLIERPRICETERMS_ID, PT.SUPPLIERMODEL_ID, PT.AGGSUPPLIERPRODUCT_ID, PT.AGGSUPPLIERPRODUCTSIZE_ID, PT.PRICETERMSLEVEL, "
			+ "PT.ORDERQUANTITY, PT.DELIVERYDAYS, PT.PREWASH, PT.CODEUNIQUELY, PT.PURCHASEPRICE, PT.STARTDATE, PT.SYSTEMUSER_ID, PT.TIMESTAMP ";

	/** The column of the parent of each level (1 supplier model, 2 supplier product, 3 size). */
	private static final String[] LEVEL_PARENT_COLUMNS = { null, "SUPPLIERMODEL_ID", "AGGSUPPLIERPRODUCT_ID", "AGGSUPPLIERPRODUCTSIZE_ID" };

	/** The terms in force at a date (parameter): the latest started of the same parent and price line. */
	private static final String ACTIVE_AT_DATE = "PT.STARTDATE = (select max(T.STARTDATE) from AGGSUPPLIERPRICETERMS T where T.STARTDATE <= ? "
			+ "and nvl(T.SUPPLIERMODEL_ID, 0) = nvl(PT.SUPPLIERMODEL_ID, 0) and nvl(T.AGGSUPPLIERPRODUCT_ID, 0) = nvl(PT.AGGSUPPLIERPRODUCT_ID, 0) "
			+ "and nvl(T.AGGSUPPLIERPRODUCTSIZE_ID, 0) = nvl(PT.AGGSUPPLIERPRODUCTSIZE_ID, 0) and T.ORDERQUANTITY = PT.ORDERQUANTITY "
			+ "and nvl(T.DELIVERYDAYS, 0) = nvl(PT.DELIVERYDAYS, 0) and nvl(T.PREWASH, 0) = nvl(PT.PREWASH, 0) and nvl(T.CODEUNIQUELY, 0) = nvl(PT.CODEUNIQUELY, 0))";

	public PDAggSupplierPriceTerms()
	{
		TABLENAME = "AGGSUPPLIERPRICETERMS";
		TABLENAME_ID = "AGGSUPPLIERPRICETERMS_ID";
		CREATE = "insert into AGGSUPPLIERPRICETERMS (SUPPLIERMODEL_ID, AGGSUPPLIERPRODUCT_ID, AGGSUPPLIERPRODUCTSIZE_ID, PRICETERMSLEVEL, ORDERQUANTITY, DELIVERYDAYS, "
				+ "PREWASH, CODEUNIQUELY, PURCHASEPRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, AGGSUPPLIERPRICETERMS_ID) values (" + getParams(13) + ")";
		LOAD = "select " + COLUMNS + "from AGGSUPPLIERPRICETERMS PT where PT.AGGSUPPLIERPRICETERMS_ID = ?";
		STORE = "update AGGSUPPLIERPRICETERMS set SUPPLIERMODEL_ID = ?, AGGSUPPLIERPRODUCT_ID = ?, AGGSUPPLIERPRODUCTSIZE_ID = ?, PRICETERMSLEVEL = ?, ORDERQUANTITY = ?, "
				+ "DELIVERYDAYS = ?, PREWASH = ?, CODEUNIQUELY = ?, PURCHASEPRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERPRICETERMS_ID = ?";
		REMOVE = "delete from AGGSUPPLIERPRICETERMS where AGGSUPPLIERPRICETERMS_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, AggSupplierPriceTerms obj) throws Exception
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

	private void readData(ResultSet rs, AggSupplierPriceTerms obj) throws SQLException
	{
		// wasNull turns a NULL parent key into a null object rather than one with ID 0.
		int idx = 2;
		long id = rs.getLong(idx++);
		obj.setSupplierModel(rs.wasNull() ? null : new SupplierModel(id));
		id = rs.getLong(idx++);
		obj.setAggSupplierProduct(rs.wasNull() ? null : new AggSupplierProduct(id));
		id = rs.getLong(idx++);
		obj.setAggSupplierProductSize(rs.wasNull() ? null : new AggSupplierProductSize(id));
		obj.setPriceTermsLevel(Integer.valueOf(rs.getInt(idx++)));
		obj.setOrderQuantity(Integer.valueOf(rs.getInt(idx++)));
		obj.setDeliveryDays(rs.getInt(idx++));
		obj.setPreWash(Integer.valueOf(rs.getInt(idx++)));
		obj.setCodeUniquely(Integer.valueOf(rs.getInt(idx++)));
		obj.setPurchasePrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getTimestamp(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	private static void setKey(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A null parent or one with ID 0 or less is written as NULL.
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	private static int intValue(Object value)
	{
		// A null or non-numeric value counts as 0, so a null level, quantity or option is stored
		// as 0.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, AggSupplierPriceTerms obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, AggSupplierPriceTerms obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, AggSupplierPriceTerms obj, long sysUserID, boolean createOperation) throws Exception
	{
		// A new row takes the next ID of the table. An update uses the object's ID, bound last for
		// the WHERE clause.
		long id = createOperation ? getTableNextID(conn, "AGGSUPPLIERPRICETERMS") : obj.getID();
		int index = 1;
		// The bind order mirrors the column lists of CREATE and STORE, with the ID last.
		setKey(stmt, index++, obj.getSupplierModel());
		setKey(stmt, index++, obj.getAggSupplierProduct());
		setKey(stmt, index++, obj.getAggSupplierProductSize());
		stmt.setInt(index++, intValue(obj.getPriceTermsLevel()));
		stmt.setInt(index++, intValue(obj.getOrderQuantity()));
		stmt.setInt(index++, obj.getDeliveryDays());
		stmt.setInt(index++, intValue(obj.getPreWash()));
		stmt.setInt(index++, intValue(obj.getCodeUniquely()));
		stmt.setDouble(index++, obj.getPurchasePrice());
		stmt.setTimestamp(index++, obj.getStartDate());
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

	/**
	 * The criteria fields AGGSUPPLIERPRODUCT, AGGSUPPLIERPRODUCTSIZE and SUPPLIERMODEL name the
	 * parent's key column; the others are columns of the table.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Unlike the ordering terms, every property is prefixed with PT, because the queries here
		// name the table by that alias. For example, "ORDERQUANTITY" becomes "PT.ORDERQUANTITY".
		if ("AGGSUPPLIERPRODUCT".equals(property) || "AGGSUPPLIERPRODUCTSIZE".equals(property) || "SUPPLIERMODEL".equals(property))
			return "PT." + property + "_ID";
		return "PT." + property;
	}

	/**
	 * The price terms that the criteria select. Conditions beside the columns: onlyActive (only
	 * those in force today) and ORDERQUANTITYFORPURCHASING (ORDERQUANTITY is the quantity to
	 * order: the terms of the largest order quantity up to it come first).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		boolean onlyActive = false;
		boolean forPurchasing = false;
		Object orderQuantity = null;
		if (sc != null)
		{
			// The extra flags are removed from the caller's criteria before getSQLWhere, so they
			// never become column conditions.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("onlyActive");
			if (co != null)
			{
				onlyActive = Boolean.TRUE.equals(co.value);
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("ORDERQUANTITYFORPURCHASING");
			if (co != null)
			{
				forPurchasing = Boolean.TRUE.equals(co.value);
				sc.removeCondition(co);
			}
			// ORDERQUANTITY is taken out only in purchasing mode. There it becomes an upper bound
			// instead of an equality condition. Otherwise it stays an ordinary column condition.
			if (forPurchasing)
			{
				co = sc.getConditionForField("ORDERQUANTITY");
				if (co != null)
				{
					orderQuantity = co.value;
					sc.removeCondition(co);
				}
			}
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try
		{
			String sqlWhere = getSQLWhere(sc);
			String sql = "select " + COLUMNS + "from AGGSUPPLIERPRICETERMS PT where 1 = 1" + (sqlWhere != null ? " and " + sqlWhere : "");
			if (orderQuantity != null)
				sql += " and PT.ORDERQUANTITY <= ?";
			if (onlyActive)
				sql += " and " + ACTIVE_AT_DATE;
			// In purchasing mode the largest applicable quantity comes first. Otherwise the newest
			// terms come first, with the quantities ascending.
			sql += forPurchasing ? " order by PT.ORDERQUANTITY desc, PT.STARTDATE desc" : " order by PT.STARTDATE desc, PT.ORDERQUANTITY";
			stmt = trans.getConnection().prepareStatement(sql);
			int index = 1;
			if (sqlWhere != null)
			{
				doBindVariables(stmt, sc);
				// The next free position is found by counting the "?" in the criteria text. For
				// example, a condition with two placeholders makes the order quantity parameter 3
				// and the date parameter 4.
				index += sqlWhere.length() - sqlWhere.replace("?", "").length();
			}
			// These binds must follow the order in which the conditions were appended: the
			// quantity bound first, then the date.
			if (orderQuantity != null)
				stmt.setObject(index++, orderQuantity);
			if (onlyActive)
				stmt.setDate(index++, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			while (rs.next())
			{
				AggSupplierPriceTerms pt = new AggSupplierPriceTerms(rs.getLong(1));
				readData(rs, pt);
				al.add(pt);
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
		return al;
	}

	/**
	 * Whether price terms of the parent at the level are in force today.
	 */
	@Override
	public boolean existActivePriceTermsForLevelParent(Transaction trans, int level, long parentID) throws ServerArchipelException
	{
		if (level < 1 || level > 3)
			return false;
		return count(trans, "select count(*) from AGGSUPPLIERPRICETERMS where " + LEVEL_PARENT_COLUMNS[level] + " = ? and STARTDATE <= sysdate", parentID) > 0;
	}

	/**
	 * The price terms in force today of the parent at the level for the prewash and unique coding,
	 * of the largest order quantity up to the quantity ordered (for stock and direct issue
	 * together); null when there are none.
	 */
	@Override
	public AggSupplierPriceTerms getPriceTermForPurchaseRequisition(Transaction trans, int priceTermsLevel, long priceTermsParentID, int quantity, int quantityDirectIssue,
			int prewash, int codeUniquely) throws ServerArchipelException
	{
		// An unknown level returns null without querying. Index 0 of LEVEL_PARENT_COLUMNS is null.
		if (priceTermsLevel < 1 || priceTermsLevel > 3)
			return null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + "from AGGSUPPLIERPRICETERMS PT where PT." + LEVEL_PARENT_COLUMNS[priceTermsLevel]
					+ " = ? and PT.ORDERQUANTITY <= ? and PT.PREWASH = ? and PT.CODEUNIQUELY = ? and " + ACTIVE_AT_DATE
					+ " order by PT.ORDERQUANTITY desc, PT.DELIVERYDAYS");
			int index = 1;
			stmt.setLong(index++, priceTermsParentID);
			// Stock and direct-issue quantities are added, with 1 as the lowest value. For
			// example, 30 and 25 give 55, and the terms for 50 apply. 0 and 0 give 1, so the base
			// price is still found.
			stmt.setInt(index++, Math.max(1, quantity + quantityDirectIssue));
			stmt.setInt(index++, prewash);
			stmt.setInt(index++, codeUniquely);
			stmt.setDate(index++, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			if (rs.next())
			{
				AggSupplierPriceTerms pt = new AggSupplierPriceTerms(rs.getLong(1));
				readData(rs, pt);
				return pt;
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
		return null;
	}

	/**
	 * Whether the parent at the level has volume prices (order quantity above 1) in force at the
	 * date (a java.sql.Date).
	 */
	@Override
	public boolean isVolumePriceDefinedForSupplierProductSize(Transaction trans, int level, long parentID, Object date) throws ServerArchipelException
	{
		if (level < 1 || level > 3)
			return false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select count(*) from AGGSUPPLIERPRICETERMS PT where PT." + LEVEL_PARENT_COLUMNS[level]
					+ " = ? and PT.ORDERQUANTITY > 1 and " + ACTIVE_AT_DATE);
			stmt.setLong(1, parentID);
			// A value that is not a java.util.Date, including null, falls back to today.
			stmt.setDate(2, date instanceof java.util.Date ? new Date(((java.util.Date) date).getTime()) : new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Runs a count query that has a single ID parameter and gives 0 when no row comes back.
	 */
	private long count(Transaction trans, String sql, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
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
	 * Writes the price terms by their flag ('I' added, 'U' changed, 'D' removed); terms of the
	 * supplier product level without a parent get the supplier product aggSupplierProductID (-1:
	 * the terms carry their parents).
	 */
	@Override
	public void storeAll(Transaction trans, long aggSupplierProductID, ArrayList supplierPricingTerms) throws ServerArchipelException
	{
		if (supplierPricingTerms == null)
			return;
		for (Object o : supplierPricingTerms)
		{
			AggSupplierPriceTerms pt = (AggSupplierPriceTerms) o;
			// The level goes through intValue because it is an object that may be null. Null is
			// treated as 0, which is never level 2.
			if (aggSupplierProductID > 0 && intValue(pt.getPriceTermsLevel()) == 2 && pt.getAggSupplierProduct() == null)
				pt.setAggSupplierProduct(new AggSupplierProduct(aggSupplierProductID));
			// Flags other than 'I', 'U' and 'D' are ignored. 'D' without a positive ID has no row
			// to delete.
			if (pt.getDbFlag() == 'I')
				create(trans, pt);
			else if (pt.getDbFlag() == 'U')
				store(trans, pt);
			else if (pt.getDbFlag() == 'D' && pt.getID() > 0)
				remove(trans, pt.getID());
		}
	}
}
