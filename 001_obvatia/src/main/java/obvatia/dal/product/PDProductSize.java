/*
 * Reads and writes PRODUCTSIZE rows, one per product and size definition: the ProductSize object
 * carries the size definition's ID and its product carries the other key. Almost every query goes
 * through selectProductSizes. It joins SIZEDEFINITION, appends a caller's where fragment with its
 * parameters and maps each row with readRow. It then fills each object from pdSizeDefinition while
 * keeping the row's user and timestamp. A few lookups read one column through readColumn, and
 * getAllProductSizesForRA reads rows for many products without loading size definitions.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;
import java.util.List;
import java.sql.Date;
import obvatia.bl.customer.Customer;

/**
 * Persistence of ProductSize: the rows of table PRODUCTSIZE, one per product and size definition.
 * The object's ID is the size definition's, and its product says which row it is; loading it also
 * reads the size definition.
 */
@Repository
public class PDProductSize extends PersistenceDelegate<ProductSize> implements IPDProductSize
{
	/**
	 * Loads the size definition fields into each ProductSize that selectProductSizes returns; it
	 * is handed the product size object itself.
	 */
	private IPDSizeDefinition pdSizeDefinition;

	/**
	 * readRow reads these columns in this order, so any select that feeds readRow must list them
	 * consecutively, in this order, from the index it passes.
	 */
	private static final String COLUMNS = "PACKINGAMOUNT, SEQUENCENUMBER, SPECIALSIZE, SYSTEMUSER_ID, TIMESTAMP";

	public PDProductSize()
	{
		TABLENAME = "PRODUCTSIZE";
		TABLENAME_ID = "SIZEDEFINITION_ID";
		CREATE = "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, " + COLUMNS + ") values (" + getParams(7) + ")";
		// The key order differs between statements: LOAD binds the size definition first and the
		// product second, CREATE the product first, and STORE both last with the product first;
		// loadInfo, create and store follow these orders.
		LOAD = "select " + COLUMNS + " from PRODUCTSIZE where SIZEDEFINITION_ID = ? and PRODUCT_ID = ?";
		STORE = "update PRODUCTSIZE set PACKINGAMOUNT = ?, SEQUENCENUMBER = ?, SPECIALSIZE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?";
		// a row is keyed by product and size definition: it is removed with remove(trans, productID, sizeDefinitionID)
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductSize obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			stmt.setLong(2, obj.getProduct().getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD selects only COLUMNS, so reading starts at column 1; both keys are already on
			// the object.
			readRow(rs, 1, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Fills the product size columns (COLUMNS, from the given index on). */
	private void readRow(ResultSet rs, int index, ProductSize obj) throws SQLException
	{
		obj.setPackingAmount(rs.getInt(index++));
		obj.setSequenceNumber(rs.getShort(index++));
		// Only the exact text Y counts as special; N, any other text and null all read as false.
		obj.setSpecialSize("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductSize obj, long sysUserID) throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int index = 1;
		stmt.setLong(index++, obj.getProduct().getID());
		stmt.setLong(index++, obj.getID());
		stmt.setInt(index++, obj.getPackingAmount());
		stmt.setShort(index++, obj.getSequenceNumber());
		stmt.setString(index++, obj.isSpecialSize() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, now);
		stmt.executeUpdate();
		obj.setTimestamp(now);
		// No new key is generated: the row's key is the product and size definition the caller
		// set, so the size definition's ID is returned.
		return obj.getID();
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductSize obj, long sysUserID) throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int index = 1;
		stmt.setInt(index++, obj.getPackingAmount());
		stmt.setShort(index++, obj.getSequenceNumber());
		stmt.setString(index++, obj.isSpecialSize() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, obj.getProduct().getID());
		stmt.setLong(index++, obj.getID());
		// An update that matches no row for this product and size definition is reported as
		// NO_DATA_FOUND, and the object keeps its old timestamp.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
	}

	/**
	 * Deletes the row for the product and size definition in the caller's transaction; when no row
	 * matches, nothing is deleted and no error is raised.
	 */
	public void remove(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("delete from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?");
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefinitionID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The product sizes of the product that the where clause (with the product ID as its first
	 * parameter and the given value as its second, when there is one) selects, in sequence order,
	 * each with its size definition loaded.
	 */
	private ArrayList selectProductSizes(Transaction trans, long productID, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList sizes = new ArrayList();
		try
		{
			// The fragment is pasted between the product filter and the order by, so it must begin
			// with and, or be empty to select every size; ties in sequence number are broken by
			// size code.
			stmt = trans.getConnection().prepareStatement("select PS.SIZEDEFINITION_ID, PS.PACKINGAMOUNT, PS.SEQUENCENUMBER, PS.SPECIALSIZE, PS.SYSTEMUSER_ID, PS.TIMESTAMP "
					+ "from PRODUCTSIZE PS, SIZEDEFINITION SD where PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and PS.PRODUCT_ID = ? " + where
					+ " order by PS.SEQUENCENUMBER, SD.CODE");
			stmt.setLong(1, productID);
			// Parameter 1 is the product, so the caller's values start at index 2:
			// getProductSizeFromCPL with a distribution point binds customer, day, day and point
			// at 2 to 5. The null test covers a caller passing null as the whole array.
			for (int i = 0; params != null && i < params.length; i++)
				stmt.setObject(i + 2, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductSize size = new ProductSize(rs.getLong(1));
				size.setProduct(new Product(productID));
				// Column 1 is the size definition key, so the COLUMNS values start at 2.
				readRow(rs, 2, size);
				sizes.add(size);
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
		// Size definitions are loaded only after the result set and statement are closed, so these
		// extra queries on the same transaction never run while this cursor is open.
		for (Object size : sizes)
			loadSizeDefinition(trans, (ProductSize) size);
		return sizes;
	}

	/** The size definition's own fields, keeping what the product size row gave. */
	private void loadSizeDefinition(Transaction trans, ProductSize size) throws ServerArchipelException
	{
		// pdSizeDefinition.loadInfo fills this same object, so the user and timestamp read from
		// the product size row are saved here and put back afterwards; whatever it sets in those
		// two fields is discarded.
		long systemUserID = size.getSystemUserID();
		Timestamp timestamp = size.getTimestamp();
		pdSizeDefinition.loadInfo(trans, size);
		size.setSystemUserID(systemUserID);
		size.setTimestamp(timestamp);
	}

	/**
	 * The sizes of the product in sequence order, each with its size definition.
	 */
	public ArrayList loadAll(Transaction trans, long productID) throws ServerArchipelException
	{
		return selectProductSizes(trans, productID, "");
	}

	public ArrayList loadAll(long productID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// Opens its own transaction for the session and releases it in the finally block, also
			// when loading fails; callers that already hold a transaction use the other loadAll.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return loadAll(trans, productID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllProductSizes(Transaction trans, long productID) throws ServerArchipelException
	{
		return loadAll(trans, productID);
	}

	/**
	 * The product size of the product for the size definition (a list of one, or empty).
	 */
	public ArrayList getProductSizeForSizeDefinition(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		return selectProductSizes(trans, productID, "and PS.SIZEDEFINITION_ID = ?", Long.valueOf(sizeDefinitionID));
	}

	/**
	 * The product size of the product for the size definition, with its row read; null when the
	 * product does not have the size.
	 */
	public ProductSize getProductSize(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		ArrayList sizes = getProductSizeForSizeDefinition(trans, productID, sizeDefinitionID);
		return sizes.isEmpty() ? null : (ProductSize) sizes.get(0);
	}

	/**
	 * The first size of the product in sequence order that is not the size "*", or null.
	 */
	public SizeDefinition getFirstSize(Transaction trans, long productID, long sizeStarID) throws ServerArchipelException
	{
		// The star size is excluded by the ID the caller passes; the first row in sequence and
		// code order is returned.
		ArrayList sizes = selectProductSizes(trans, productID, "and PS.SIZEDEFINITION_ID <> ?", Long.valueOf(sizeStarID));
		return sizes.isEmpty() ? null : (SizeDefinition) sizes.get(0);
	}

	/**
	 * The sizes of the product, other than the size "*", that a supplier product of the supplier
	 * for the product has.
	 */
	public ArrayList getAllSizeDefForProductPerSupplierNoStar(Transaction trans, long productID, long supplierID) throws ServerArchipelException
	{
		// A size is kept when at least one supplier product of the supplier for this product lists
		// it in PRODUCTSIZEPERSUPPRODUCT; here the star size is excluded by its code.
		return selectProductSizes(trans, productID, "and SD.CODE <> '*' and exists (select 1 from SUPPLIERPRODUCT SP, PRODUCTSIZEPERSUPPRODUCT PSS "
				+ "where PSS.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and SP.PRODUCT_ID = PS.PRODUCT_ID and PSS.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID "
				+ "and SP.SUPPLIER_ID = ?)", Long.valueOf(supplierID));
	}

	/**
	 * The sizes of the product, other than the size "*", that are linked to a size of an
	 * aggregated supplier product of the supplier.
	 */
	public ArrayList getAllSizeDefForAggSupplierProductNoStar(Transaction trans, long productID, long supplierID) throws ServerArchipelException
	{
		return selectProductSizes(trans, productID, "and SD.CODE <> '*' and exists (select 1 from PRODSIZEAGGSUPPLPRODSIZE L, AGGSUPPLIERPRODUCTSIZE ASPS, AGGSUPPLIERPRODUCT ASP "
				+ "where L.PRODUCT_ID = PS.PRODUCT_ID and L.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and L.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID "
				+ "and ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID and ASP.SUPPLIER_ID = ?)", Long.valueOf(supplierID));
	}

	public boolean existsProductSize(Transaction trans, long productID, long sizeID) throws ServerArchipelException
	{
		// count(*) yields one row even when nothing matches, so a missing product size gives 0;
		// the numeric type depends on the driver, hence the cast to Number.
		Object count = readColumn(trans, "count(*)", productID, sizeID);
		return count != null && ((Number) count).longValue() > 0;
	}

	/** One column (or aggregate) of the product size row, or null. */
	private Object readColumn(Transaction trans, String column, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The column text is placed into the SQL as it stands, so it must be a column or
			// aggregate of PRODUCTSIZE; every shown caller passes a fixed one.
			stmt = trans.getConnection().prepareStatement("select " + column + " from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?");
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefinitionID);
			rs = stmt.executeQuery();
			// Only the first row is read; no row gives null, as does a null column value.
			if (rs.next())
				return rs.getObject(1);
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
	 * The number of pieces in a bundle of the product size (its packing amount), 0 when unknown.
	 */
	public int getBundleSize(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		Object value = readColumn(trans, "PACKINGAMOUNT", productID, sizeDefinitionID);
		// A missing row and a null amount both come back from readColumn as null and give 0.
		return value == null ? 0 : ((Number) value).intValue();
	}

	public double getWeightOfProductSize(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		Object value = readColumn(trans, "THEORETICALWEIGHT", productID, sizeDefinitionID);
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	public short getSequenceOfProductSize(Transaction trans, long productID, long sizeID) throws ServerArchipelException
	{
		Object value = readColumn(trans, "SEQUENCENUMBER", productID, sizeID);
		return value == null ? 0 : ((Number) value).shortValue();
	}

	/**
	 * The sequence number of the size (by code) within the product (by code), 0 when the product
	 * does not have the size.
	 */
	public int getSequenceNumberForProductSizeWC(Transaction trans, String productCode, String sizeCode) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Joins PRODUCT and SIZEDEFINITION to match by codes rather than keys; only the first
			// row found is used, and no match gives 0.
			stmt = trans.getConnection().prepareStatement("select PS.SEQUENCENUMBER from PRODUCTSIZE PS, PRODUCT P, SIZEDEFINITION SD "
					+ "where PS.PRODUCT_ID = P.PRODUCT_ID and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and P.CODE = ? and SD.CODE = ?");
			stmt.setString(1, productCode);
			stmt.setString(2, sizeCode);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getInt(1);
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
	 * The sizes of the product; with a customer (and finishing method) only those in the
	 * customer's product list (the price list per customer).
	 */
	public ArrayList loadAll(Transaction transaction, long productID, int number, int number2, boolean flag, boolean flag2, boolean flag3, long customerID,
			long finishingMethodID) throws ServerArchipelException
	{
		// With a customer ID of 0 or less every size is returned. With a customer but a finishing
		// method of 0 or less, a list row for the customer under any method qualifies. With both,
		// the list row must also carry that method. For customer 12 and method 0, a size listed
		// for customer 12 under any method is returned.
		if (customerID <= 0)
			return loadAll(transaction, productID);
		if (finishingMethodID <= 0)
			return selectProductSizes(transaction, productID, "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = PS.PRODUCT_ID "
					+ "and PLPC.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and PLPC.CUSTOMER_ID = ?)", Long.valueOf(customerID));
		return selectProductSizes(transaction, productID, "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = PS.PRODUCT_ID "
				+ "and PLPC.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and PLPC.CUSTOMER_ID = ? and PLPC.FINISHINGMETHOD_ID = ?)", Long.valueOf(customerID),
				Long.valueOf(finishingMethodID));
	}

	/**
	 * The sizes of the product in the customer's product list that are active at the date; with a
	 * distribution point only those in its product list.
	 */
	public ArrayList getProductSizeFromCPL(Transaction trans, long customerID, long productID, long distribPointID, long departmentID, Date date) throws ServerArchipelException
	{
		// A null date means today, taken from the clock.
		Date day = (date == null) ? new Date(System.currentTimeMillis()) : date;
		// A list row is active when DATEACTIVE is on or before the day and DATEINACTIVE is empty
		// or after it, so the day is bound twice. For day D, a row made inactive on D is already
		// out and one made active on D is in.
		String where = "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = PS.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID "
				+ "and PLPC.CUSTOMER_ID = ? and PLPC.DATEACTIVE <= ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > ?))";
		// A distribution point of 0 or less skips the point's product list; otherwise a size must
		// be in both lists.
		if (distribPointID <= 0)
			return selectProductSizes(trans, productID, where, Long.valueOf(customerID), day, day);
		return selectProductSizes(trans, productID, where + " and exists (select 1 from PRODUCTLISTPERDISTRIBPOINT PLPD where PLPD.PRODUCT_ID = PS.PRODUCT_ID "
				+ "and PLPD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and PLPD.DISTRIBUTIONPOINT_ID = ?)", Long.valueOf(customerID), day, day, Long.valueOf(distribPointID));
	}

	/**
	 * The sizes of the product for ordering on the web, without the size "*": all of them, or
	 * (size selection 1) only those in the customer's product list.
	 */
	public ArrayList<ProductSize> getSizeDefinitionsForWeb(Transaction trans, long productID, long customerID, long webUserLanguageID, long sizeStarId, int webUserSizeSelection)
			throws ServerArchipelException
	{
		// Any selection other than 1 returns every size but the star, which here is excluded by
		// its ID, not by its code.
		if (webUserSizeSelection == 1)
			return selectProductSizes(trans, productID, "and PS.SIZEDEFINITION_ID <> ? and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = PS.PRODUCT_ID "
					+ "and PLPC.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and PLPC.CUSTOMER_ID = ?)", Long.valueOf(sizeStarId), Long.valueOf(customerID));
		return selectProductSizes(trans, productID, "and PS.SIZEDEFINITION_ID <> ?", Long.valueOf(sizeStarId));
	}

	/**
	 * The sizes of the product, other than "*", that no other supplier product of the supplier for
	 * the product has.
	 */
	public ArrayList getSizesNotDefinedForSupplier(Transaction trans, long productID, long supplierProductID, long supplierID) throws ServerArchipelException
	{
		// The supplier product being edited is left out of the check. Its own sizes stay in the
		// result, while sizes already used by the supplier's other supplier products for this
		// product drop out.
		return selectProductSizes(trans, productID, "and SD.CODE <> '*' and not exists (select 1 from SUPPLIERPRODUCT SP, PRODUCTSIZEPERSUPPRODUCT PSS "
				+ "where PSS.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and SP.PRODUCT_ID = PS.PRODUCT_ID and PSS.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID "
				+ "and SP.SUPPLIER_ID = ? and SP.SUPPLIERPRODUCT_ID <> ?)", Long.valueOf(supplierID), Long.valueOf(supplierProductID));
	}

	/**
	 * The sizes of the product, other than "*", that the supplier product does not have yet; when
	 * asked, also not those another supplier product of the supplier has.
	 */
	public ArrayList getSizesAvailableForProductsPerSupplier(Transaction trans, long productID, long supplierProductID, long supplierID, boolean shouldCheckAlsoAlreadyUsedSizeDef)
			throws ServerArchipelException
	{
		// Without the extra check only this supplier product's links exclude a size; with it, a
		// link from any supplier product of the supplier for this product, or from this one,
		// excludes it.
		if (!shouldCheckAlsoAlreadyUsedSizeDef)
			return selectProductSizes(trans, productID, "and SD.CODE <> '*' and not exists (select 1 from PRODUCTSIZEPERSUPPRODUCT PSS "
					+ "where PSS.SUPPLIERPRODUCT_ID = ? and PSS.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID)", Long.valueOf(supplierProductID));
		return selectProductSizes(trans, productID, "and SD.CODE <> '*' and not exists (select 1 from SUPPLIERPRODUCT SP, PRODUCTSIZEPERSUPPRODUCT PSS "
				+ "where PSS.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and SP.PRODUCT_ID = PS.PRODUCT_ID and PSS.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID "
				+ "and (SP.SUPPLIER_ID = ? or SP.SUPPLIERPRODUCT_ID = ?))", Long.valueOf(supplierID), Long.valueOf(supplierProductID));
	}

	/**
	 * The standard size of a size of the product: the product size of its unfinished size; null
	 * when the size has none or the product does not have it.
	 */
	public ProductSize getStandardSizeForProductSize(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		// The subquery gives the unfinished size of the given size; when that is null or the size
		// is missing, the comparison matches nothing and null is returned.
		ArrayList sizes = selectProductSizes(trans, productID, "and PS.SIZEDEFINITION_ID = (select S.UNFINISHEDSIZEDEFINITION_ID from SIZEDEFINITION S where S.SIZEDEFINITION_ID = ?)",
				Long.valueOf(sizeDefinitionID));
		return sizes.isEmpty() ? null : (ProductSize) sizes.get(0);
	}

	/**
	 * The sizes of the products in the product lists of the customers (for the route assistant),
	 * by product and sequence.
	 */
	public ArrayList getAllProductSizesForRA(Transaction trans, List custFromAllRoutesToDownload) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// No customers give an empty list without touching the database, which also avoids
		// building an empty in list.
		if (custFromAllRoutesToDownload == null || custFromAllRoutesToDownload.isEmpty())
			return result;
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < custFromAllRoutesToDownload.size(); i++)
			in.append(i == 0 ? "?" : ", ?");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The exists test matches on product only, so every size of a listed product is
			// returned, whatever size the list row names.
			stmt = trans.getConnection().prepareStatement("select PS.PRODUCT_ID, PS.SIZEDEFINITION_ID, " + "PS.PACKINGAMOUNT, PS.SEQUENCENUMBER, PS.SPECIALSIZE, PS.SYSTEMUSER_ID, PS.TIMESTAMP "
					+ "from PRODUCTSIZE PS where exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = PS.PRODUCT_ID and PLPC.CUSTOMER_ID in (" + in + ")) "
					+ "order by PS.PRODUCT_ID, PS.SEQUENCENUMBER");
			for (int i = 0; i < custFromAllRoutesToDownload.size(); i++)
			{
				Object c = custFromAllRoutesToDownload.get(i);
				// Elements may be Customer objects or plain numbers; anything else fails the cast
				// inside the try and goes to the exception handler.
				stmt.setLong(i + 1, c instanceof Customer ? ((Customer) c).getID() : ((Number) c).longValue());
			}
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductSize size = new ProductSize(rs.getLong(2));
				size.setProduct(new Product(rs.getLong(1)));
				// Columns 1 and 2 are the product and size keys, so COLUMNS start at 3; size
				// definitions are not loaded here, unlike in selectProductSizes.
				readRow(rs, 3, size);
				result.add(size);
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
