/*
 * Reads and writes finishing methods and answers finishing-method questions about customers,
 * products and sizes. Single rows go through the constructor's CREATE, LOAD, STORE and REMOVE
 * statements: loadInfo reads one row plus its descriptions, and create and store share
 * createOrStore, which binds the same values in two layouts. The list queries all follow one
 * pattern: collect keys, close the cursor, then load each FinishingMethod in full. The key of the
 * finishing method with code "*" is kept in a static field once read and feeds the conversion
 * query.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;
import java.util.Date;

/**
 * Persistence of FinishingMethod: the rows of table FINISHINGMETHOD (descriptions in
 * FINISHINGMETHOD_DESC).
 */
@Repository
public class PDFinishingMethod extends PersistenceDelegate<FinishingMethod> implements IPDFinishingMethod
{
	/**
	 * Reads and writes the FINISHINGMETHOD_DESC rows of a finishing method, keyed by its ID.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDFinishingMethod()
	{
		TABLENAME = "FINISHINGMETHOD";
		TABLENAME_ID = "FINISHINGMETHOD_ID";
		// CREATE lists the key first and STORE binds it last, in its where clause; both bind the
		// other ten columns in the same order, which createOrStore relies on.
		CREATE = "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, COLOR, CREDITFOAPALCODE, PRICEFACTOR, SORTADDRESS, WASHTYPE, ACTIVE, PRINTSTICKERATOUTSCAN, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		LOAD = "select FINISHINGMETHOD_ID, CODE, COLOR, CREDITFOAPALCODE, PRICEFACTOR, SORTADDRESS, WASHTYPE, ACTIVE, PRINTSTICKERATOUTSCAN, SYSTEMUSER_ID, TIMESTAMP from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?";
		STORE = "update FINISHINGMETHOD set CODE = ?, COLOR = ?, CREDITFOAPALCODE = ?, PRICEFACTOR = ?, SORTADDRESS = ?, WASHTYPE = ?, ACTIVE = ?, PRINTSTICKERATOUTSCAN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FINISHINGMETHOD_ID = ?";
		REMOVE = "delete from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("FINISHINGMETHOD_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, FinishingMethod obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setCode(rs.getString(index++));
			obj.setColor(rs.getString(index++));
			obj.setCreditFoapalCode(rs.getString(index++));
			obj.setPriceFactor(rs.getInt(index++));
			obj.setSortAddress(rs.getString(index++));
			obj.setWashType(rs.getLong(index++));
			// Flags are stored as "Y" or "N"; any other value, null included, reads as false.
			obj.setActive("Y".equals(rs.getString(index++)));
			obj.setPrintStickerAtOutscan("Y".equals(rs.getString(index++)));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, FinishingMethod obj, long sysUserID) throws Exception
	{
		// Returns the new key that createOrStore assigned.
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, FinishingMethod obj, long sysUserID) throws Exception
	{
		// createOrStore returns 0 here, and the value is dropped.
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, FinishingMethod obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		// index walks the placeholders. With create, the key is 1, CODE is 2 and the timestamp 11;
		// with store, CODE is 1, the timestamp 10 and the key 11.
		int index = 1;
		if (createOperation)
		{
			// The new key comes from getTableNextID and is set on the object before binding, so
			// the descriptions stored below are keyed by it.
			id = getTableNextID(conn, "FINISHINGMETHOD");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getColor());
		stmt.setString(index++, obj.getCreditFoapalCode());
		stmt.setInt(index++, obj.getPriceFactor());
		stmt.setString(index++, obj.getSortAddress());
		stmt.setLong(index++, obj.getWashType());
		stmt.setString(index++, obj.isActive() ? "Y" : "N");
		stmt.setString(index++, obj.isPrintStickerAtOutscan() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that touched no row means the finishing method is gone, and it raises
		// NO_DATA_FOUND as the vendor code; an insert is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Descriptions are written after the main row, on the same connection and with the same
		// system user.
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
		// The object gets the timestamp only once both the row and the descriptions are written.
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * The finishing method with code "*" stands for every finishing method; its ID is read once.
	 */
	private static long finishingMethodStarID = -1;

	public long getFinishingMethodStarID() throws ServerArchipelException
	{
		// -1 means the key has not been read yet; a cached key is returned without taking a
		// transaction.
		if (finishingMethodStarID != -1)
			return finishingMethodStarID;
		Transaction trans = null;
		try
		{
			// The transaction is taken for this call alone and released in finally, also when the
			// query throws.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getFinishingMethodStarID(trans);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long getFinishingMethodStarID(Transaction trans) throws ServerArchipelException
	{
		if (finishingMethodStarID != -1)
			return finishingMethodStarID;
		// If no row has code "*", selectID gives -1, nothing is cached, and the next call queries
		// again.
		long id = selectID(trans, "select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = ?", "*");
		// The field is static, so every instance shares the key once it is stored.
		synchronized (PDFinishingMethod.class) { finishingMethodStarID = id; }
		return id;
	}

	/**
	 * The lowest finishing method ID that is not the "*" finishing method, or -1.
	 */
	public long getFinishingMethodMinID(Transaction trans) throws ServerArchipelException
	{
		// min over no rows still returns one row holding null, which selectID turns into -1.
		// Example: a table that holds only the "*" method gives -1.
		return selectID(trans, "select min(FINISHINGMETHOD_ID) from FINISHINGMETHOD where CODE <> ?", "*");
	}

	private long selectID(Transaction trans, String sql, String param) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setString(1, param);
			rs = stmt.executeQuery();
			// No row and a null value both give -1, so callers cannot tell them apart.
			if (rs.next())
			{
				long id = rs.getLong(1);
				if (!rs.wasNull())
					return id;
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
		return -1;
	}

	private String selectString(Transaction trans, String sql, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			// Only the first row is read; no row gives null, as does a null column.
			if (rs.next())
				return rs.getString(1);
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
	 * The colour of the finishing method, or null.
	 */
	public String getFMColor(Transaction trans, long fmID) throws ServerArchipelException
	{
		// The result is null both when the finishing method is missing and when its colour is
		// null.
		return selectString(trans, "select COLOR from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?", fmID);
	}

	/**
	 * Sets the sort address of the finishing method from its row.
	 */
	public void loadSortAddress(Transaction trans, FinishingMethod finishingMethod) throws ServerArchipelException
	{
		// A missing row sets the sort address to null, overwriting what the object held.
		finishingMethod.setSortAddress(selectString(trans, "select SORTADDRESS from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?", finishingMethod.getID()));
	}

	/**
	 * Every finishing method (only the active ones when activeOnly), ordered by code, loaded with
	 * its descriptions; languageID is the language the caller shows them in.
	 */
	public ArrayList getAllFinishingMethods(Transaction trans, long languageID, boolean activeOnly) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList finishingMethods = new ArrayList();
		try
		{
			// Binding "N" makes the first test true and keeps every row; binding "Y" keeps only
			// rows with ACTIVE = 'Y'.
			stmt = trans.getConnection().prepareStatement("select FINISHINGMETHOD_ID from FINISHINGMETHOD where (? = 'N' or ACTIVE = 'Y') order by CODE");
			stmt.setString(1, activeOnly ? "Y" : "N");
			rs = stmt.executeQuery();
			while (rs.next())
				finishingMethods.add(new FinishingMethod(rs.getLong(1)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Each method is loaded in full after the cursor is closed, with one load per row.
		for (Object fm : finishingMethods)
			load(trans, (FinishingMethod) fm);
		return finishingMethods;
	}


	/** The finishing methods whose keys the query (with its parameters) gives, loaded. */
	private ArrayList<FinishingMethod> loadFinishingMethods(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<FinishingMethod> finishingMethods = new ArrayList<FinishingMethod>();
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				finishingMethods.add(new FinishingMethod(rs.getLong(1)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Loading waits until the result set and statement are closed, so load's own queries run
		// while no cursor is open here.
		for (FinishingMethod fm : finishingMethods)
			load(trans, fm);
		return finishingMethods;
	}

	/**
	 * The finishing methods of the product in the product lists, active today, of the customers
	 * whose column (customer, debtor, master account, ...) is the customer; when such a list has
	 * the product in the finishing method "*", every finishing method of the product.
	 */
	public ArrayList getAllFinishingMethodsForConversion(Transaction trans, long customerID, String customerField, long productID) throws ServerArchipelException
	{
		// today binds both DATEACTIVE <= today and DATEINACTIVE > today, in each half of the
		// union. The ten values follow the placeholders: today, today, product and customer for
		// the first half; then product, today, today, product, the "*" key and customer for the
		// second.
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		// customerField is put into the SQL text as it is, in both halves, and must name a column
		// of CUSTOMER. The first half takes the finishing methods named in the list rows. The
		// union adds every PRODUCTFINISHINGMETHOD of the product when a list row has the product
		// in the "*" method.
		return loadFinishingMethods(trans, "select FM.FINISHINGMETHOD_ID from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID in ("
				+ "select PLPC.FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C where PLPC.CUSTOMER_ID = C.CUSTOMER_ID "
				+ "and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ? and PLPC.PRODUCT_ID = ? and C." + customerField + " = ? "
				+ "union select PFM.FINISHINGMETHOD_ID from PRODUCTFINISHINGMETHOD PFM where PFM.PRODUCT_ID = ? and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C "
				+ "where PLPC.CUSTOMER_ID = C.CUSTOMER_ID and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ? and PLPC.PRODUCT_ID = ? and PLPC.FINISHINGMETHOD_ID = ? "
				+ "and C." + customerField + " = ?)) order by FM.CODE",
				today, today, Long.valueOf(productID), Long.valueOf(customerID), Long.valueOf(productID), today, today, Long.valueOf(productID),
				Long.valueOf(getFinishingMethodStarID(trans)), Long.valueOf(customerID));
	}

	/**
	 * The finishing methods of the customer's product list for the product, active today, for the
	 * customer web.
	 */
	public ArrayList<FinishingMethod> getAllFinishingMethodsForPwbWeb(Transaction trans, long customerId, long productId, long webUserLanguageId) throws ServerArchipelException
	{
		// Here a null DATEINACTIVE counts as still active.
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		// The values bind customer, product, then today twice; a method appears once however many
		// list rows match, because it is tested with exists.
		return loadFinishingMethods(trans, "select FM.FINISHINGMETHOD_ID from FINISHINGMETHOD FM where exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC "
				+ "where PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.DATEACTIVE <= ? "
				+ "and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > ?)) order by FM.CODE", Long.valueOf(customerId), Long.valueOf(productId), today, today);
	}

	/**
	 * The active finishing methods, for the route assistant.
	 */
	public ArrayList getAllFinishingMethodsForRA(Transaction trans) throws ServerArchipelException
	{
		// Only ACTIVE = 'Y' rows count; the query takes no parameters.
		return loadFinishingMethods(trans, "select FINISHINGMETHOD_ID from FINISHINGMETHOD where ACTIVE = 'Y' order by CODE");
	}

	/**
	 * The finishing method of the work order lines made for a purchase order line of the product:
	 * the product's first (by code), or -1.
	 */
	public long getFinishingMethodIDForPOLProduct(Transaction transaction, long productID) throws ServerArchipelException
	{
		// Every matching method is loaded in full, although only the first by code is returned.
		// Example: methods with codes "A2" and "B1" give the key of "A2"; no method gives -1.
		ArrayList<FinishingMethod> fms = loadFinishingMethods(transaction, "select PFM.FINISHINGMETHOD_ID from PRODUCTFINISHINGMETHOD PFM, FINISHINGMETHOD FM "
				+ "where PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PFM.PRODUCT_ID = ? order by FM.CODE", Long.valueOf(productID));
		return fms.isEmpty() ? -1 : fms.get(0).getID();
	}

	/**
	 * The finishing method marked for stock replenishment, or -1.
	 */
	public long getFinishingMethodIDForStockReplenishment(Transaction trans) throws ServerArchipelException
	{
		// min picks the lowest key when several rows are marked "Y", and gives -1 when none is.
		return selectID(trans, "select min(FINISHINGMETHOD_ID) from FINISHINGMETHOD where STOCKREPLENISHMENT = ?", "Y");
	}

	/**
	 * The finishing methods of the customer's product list for the product (in the size or the
	 * size "*" when a size is given) that are active at the date; with a distribution point only
	 * those in its product list.
	 */
	public ArrayList<FinishingMethod> getFinishingMethodsFromCPL(Transaction trans, long customerID, long productID, long distribPointID, long departmentID, Date date,
			long sizeDefinitionID) throws ServerArchipelException
	{
		// A null date means now.
		java.sql.Date day = new java.sql.Date(date == null ? System.currentTimeMillis() : date.getTime());
		ArrayList params = new ArrayList();
		StringBuilder sql = new StringBuilder("select FM.FINISHINGMETHOD_ID from FINISHINGMETHOD FM where exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC "
				+ "where PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.DATEACTIVE <= ? "
				+ "and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > ?)");
		params.add(Long.valueOf(customerID));
		params.add(Long.valueOf(productID));
		params.add(day);
		params.add(day);
		// A sizeDefinitionID of 0 or less leaves out the size test; otherwise a list row counts if
		// it is for the size or for the size with code "*".
		if (sizeDefinitionID > 0)
		{
			sql.append(" and (PLPC.SIZEDEFINITION_ID = ? or PLPC.SIZEDEFINITION_ID = (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'))");
			params.add(Long.valueOf(sizeDefinitionID));
		}
		// This parenthesis closes the first exists, so the size test sits inside it and the
		// distribution point test below is a separate exists.
		sql.append(")");
		// Values are added in the order the clauses are appended. Example: no size and no
		// distribution point give 4 values; with both given there are 7: customer, product, day,
		// day, size, product, distribution point.
		if (distribPointID > 0)
		{
			sql.append(" and exists (select 1 from PRODUCTLISTPERDISTRIBPOINT PLPD where PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PLPD.PRODUCT_ID = ? "
					+ "and PLPD.DISTRIBUTIONPOINT_ID = ?)");
			params.add(Long.valueOf(productID));
			params.add(Long.valueOf(distribPointID));
		}
		sql.append(" order by FM.CODE");
		return loadFinishingMethods(trans, sql.toString(), params.toArray());
	}

	/**
	 * The finishing methods of the product (only active ones when asked); with a customer only
	 * those of the customer's product list for the product.
	 */
	public ArrayList getFinishingMethodsPerProduct(Transaction trans, long customerID, long idProduct, long languageID, boolean active) throws ServerArchipelException
	{
		// With a customer, a product's method counts only if some list row of that customer has
		// the product in it, whatever the row's dates; the values bind product, flag, customer.
		if (customerID > 0)
			return loadFinishingMethods(trans, "select FM.FINISHINGMETHOD_ID from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM where PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
					+ "and PFM.PRODUCT_ID = ? and (? = 'N' or FM.ACTIVE = 'Y') and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? "
					+ "and PLPC.PRODUCT_ID = PFM.PRODUCT_ID and PLPC.FINISHINGMETHOD_ID = PFM.FINISHINGMETHOD_ID) order by FM.CODE", Long.valueOf(idProduct),
					active ? "Y" : "N", Long.valueOf(customerID));
		// Without a customer, every method of the product is returned, filtered by the same
		// "Y"/"N" flag test.
		return loadFinishingMethods(trans, "select FM.FINISHINGMETHOD_ID from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM where PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
				+ "and PFM.PRODUCT_ID = ? and (? = 'N' or FM.ACTIVE = 'Y') order by FM.CODE", Long.valueOf(idProduct), active ? "Y" : "N");
	}

	/**
	 * Marks the finishing method as defined or not for the customer, product and size: whether the
	 * customer's product list has it (the size or the size "*") active today.
	 */
	public void loadProductSizeFMDefined(Transaction trans, FinishingMethod fm, long customerID, long prodID, long sizeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date now = new java.sql.Date(System.currentTimeMillis());
		// The key of size "*", or -1 when no size has that code.
		long sizeStarID = selectID(trans, "select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?", "*");
		try
		{
			// The select list comes from PDWearerInventory.getExistPLPCForWearerInventory. The
			// eight values below must follow its placeholders and then the where clause, in the
			// order customer, product, size, "*" size, finishing method, date, date, finishing
			// method.
			stmt = trans.getConnection().prepareStatement("select " + obvatia.dal.garment.PDWearerInventory.getExistPLPCForWearerInventory(null, true, true)
					+ " from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?");
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, prodID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, sizeStarID);
			stmt.setLong(index++, fm.getID());
			stmt.setDate(index++, now);
			stmt.setDate(index++, now);
			stmt.setLong(index++, fm.getID());
			rs = stmt.executeQuery();
			// The method counts as defined only when its row exists and the first column reads "Y"
			// in any letter case; no row gives false.
			fm.setProductFinishingMethodDefined(rs.next() && "Y".equalsIgnoreCase(rs.getString(1)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
