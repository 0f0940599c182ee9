/*
 * Reads and writes the links between products and finishing methods in PRODUCTFINISHINGMETHOD. It
 * also answers queries on the customer product list, on delivery-note lines and on the special
 * charges attached to a product and finishing method pair. The constructor sets the inherited SQL
 * fields, and loadInfo, create and store bind and run the prepared statements they are handed. The
 * other methods take a Transaction and prepare their own statements on its connection. The list
 * loaders share one pattern: they collect the finishing method keys, close the cursor, then load
 * each object through the inherited load. Exceptions in the Transaction-based methods are passed
 * to ExceptionHandlerServer.handle.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;
import obvatia.bl.billing.SpecialCharge;

/**
 * Persistence of ProductFinishingMethod: the rows of table PRODUCTFINISHINGMETHOD, one per product
 * and finishing method. The object's ID is the finishing method's; loading it reads the finishing
 * method's row and descriptions.
 */
@Repository
public class PDProductFinishingMethod extends PersistenceDelegate<ProductFinishingMethod> implements IPDProductFinishingMethod
{
	// the descriptions are the finishing method's
	private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("FINISHINGMETHOD_DESC");

	public PDProductFinishingMethod()
	{
		TABLENAME = "PRODUCTFINISHINGMETHOD";
		// The key column is the finishing method's, so an object's ID is a FINISHINGMETHOD_ID and
		// not a key of its own.
		TABLENAME_ID = "FINISHINGMETHOD_ID";
		CREATE = "insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		LOAD = "select CODE, COLOR, CREDITFOAPALCODE, PRICEFACTOR, SORTADDRESS, WASHTYPE, ACTIVE, PRINTSTICKERATOUTSCAN, SYSTEMUSER_ID, TIMESTAMP from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?";
		STORE = "update PRODUCTFINISHINGMETHOD set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?";
		REMOVE = "delete from PRODUCTFINISHINGMETHOD where FINISHINGMETHOD_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductFinishingMethod obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// An ID with no row is reported as an SQLException carrying NO_DATA_FOUND, before any
			// field of the object is touched.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 1;
			obj.setCode(rs.getString(index++));
			obj.setColor(rs.getString(index++));
			obj.setCreditFoapalCode(rs.getString(index++));
			obj.setPriceFactor(rs.getInt(index++));
			obj.setSortAddress(rs.getString(index++));
			obj.setWashType(rs.getLong(index++));
			// Flags are stored as text; only "Y" gives true, so "N", null or any other value gives
			// false.
			obj.setActive("Y".equals(rs.getString(index++)));
			obj.setPrintStickerAtOutscan("Y".equals(rs.getString(index++)));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			// The descriptions are read by the same ID on the same connection, once the row has
			// been read.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductFinishingMethod obj, long sysUserID) throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// No new key is generated: the row is keyed by the product and finishing method pair, and
		// the finishing method's ID is returned as the object's key. The product must be set,
		// since its ID is the first value bound.
		stmt.setLong(1, obj.getProduct().getID());
		stmt.setLong(2, obj.getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, now);
		stmt.executeUpdate();
		// The object gets the same timestamp that was written, so it matches the row.
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductFinishingMethod obj, long sysUserID) throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, now);
		stmt.setLong(3, obj.getProduct().getID());
		stmt.setLong(4, obj.getID());
		// Only the user and time change. A pair with no row updates 0 rows, which is reported as
		// NO_DATA_FOUND, and the object's timestamp then stays as it was.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
	}

	/**
	 * The finishing methods of the product, ordered by code, each loaded.
	 */
	public ArrayList loadAll(Transaction trans, long productID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList productFinishingMethods = new ArrayList();
		try
		{
			// The join with FINISHINGMETHOD is there only for the ordering by its CODE.
			stmt = trans.getConnection().prepareStatement("select PFM.FINISHINGMETHOD_ID from PRODUCTFINISHINGMETHOD PFM, FINISHINGMETHOD FM "
					+ "where PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PFM.PRODUCT_ID = ? order by FM.CODE");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(1));
				// Each object gets a Product holding just the key, which create and store bind
				// later.
				pfm.setProduct(new Product(productID));
				productFinishingMethods.add(pfm);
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
		// Loading happens only after the key cursor and statement are closed, so no object is
		// loaded while the key query is still open.
		for (Object pfm : productFinishingMethods)
			load(trans, (ProductFinishingMethod) pfm);
		return productFinishingMethods;
	}

	public ArrayList loadAll(long productID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// trans stays null if getTransaction fails, which is why the release is guarded; any
			// transaction obtained is released whether or not loading throws.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return loadAll(trans, productID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<ProductFinishingMethod> getAllProductFinishingMethods(Transaction trans, long productID) throws ServerArchipelException
	{
		// The list built by loadAll holds only ProductFinishingMethod objects, so handing it out
		// as a typed list is unchecked but holds.
		return loadAll(trans, productID);
	}

	/**
	 * Whether the finishing method is one of the product's.
	 */
	public boolean existsFinMethodSize(Transaction trans, long productID, long finishingMethodID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select count(*) from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?");
			stmt.setLong(1, productID);
			stmt.setLong(2, finishingMethodID);
			rs = stmt.executeQuery();
			// The pair is counted instead of fetched; a count of 0, or no row at all, gives false.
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
		// Reached only after an exception whose handler call returns normally.
		return false;
	}

	public void remove(Transaction trans, long productID, long finishingMethodID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Unlike REMOVE, which keys on the finishing method alone, this deletes just the one
			// product's link. Deleting a pair that has no row is not an error.
			stmt = trans.getConnection().prepareStatement("delete from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?");
			stmt.setLong(1, productID);
			stmt.setLong(2, finishingMethodID);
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
	 * Writes the product's finishing methods as their flags say: 'I' adds the link, 'D' removes
	 * it; the others are left as they are.
	 */
	public void storeAll(Transaction trans, long productID, ArrayList productFinishingMethods) throws ServerArchipelException
	{
		// A null list means there is nothing to write.
		if (productFinishingMethods == null)
			return;
		for (Object o : productFinishingMethods)
		{
			ProductFinishingMethod pfm = (ProductFinishingMethod) o;
			if (pfm.getDbFlag() == 'I')
			{
				// The product is set before create because create binds the product's key first.
				pfm.setProduct(new Product(productID));
				create(trans, pfm);
			}
			else if (pfm.getDbFlag() == 'D')
				remove(trans, productID, pfm.getID());
		}
	}

	/**
	 * Writes the special charges of the product and finishing method pair as their flags say:
	 * 'I' runs the insert (charge, product, finishing method, user, time), 'D' the delete
	 * (charge, product, finishing method).
	 */
	public void updateRelatedSpecialCharges(Transaction trans, String addSqlStatement, String removeSqlStatement, long productID, long finishingMethodID, ArrayList specialCharges) throws ServerArchipelException
	{
		// A null list writes nothing and prepares no statement.
		if (specialCharges == null)
			return;
		PreparedStatement stmtAdd = null;
		PreparedStatement stmtRemove = null;
		try
		{
			// One timestamp is taken for the whole batch, so every inserted row carries the same
			// time.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for (Object o : specialCharges)
			{
				PersistentObject charge = (PersistentObject) o;
				if (charge.getDbFlag() == 'I')
				{
					// Each statement is prepared only on the first charge that needs it, then
					// reused with new values for the rest. A list with no deletions therefore
					// never prepares the delete text.
					if (stmtAdd == null)
						stmtAdd = trans.getConnection().prepareStatement(addSqlStatement);
					// Parameters go by position, so the caller's texts must list their
					// placeholders in the order the method comment gives.
					stmtAdd.setLong(1, charge.getID());
					stmtAdd.setLong(2, productID);
					stmtAdd.setLong(3, finishingMethodID);
					// The user written is the transaction's; none is passed in.
					stmtAdd.setLong(4, trans.getSysUserID());
					stmtAdd.setTimestamp(5, now);
					stmtAdd.executeUpdate();
				}
				else if (charge.getDbFlag() == 'D')
				{
					if (stmtRemove == null)
						stmtRemove = trans.getConnection().prepareStatement(removeSqlStatement);
					stmtRemove.setLong(1, charge.getID());
					stmtRemove.setLong(2, productID);
					stmtRemove.setLong(3, finishingMethodID);
					stmtRemove.executeUpdate();
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmtAdd);
			DbUtils.close(stmtRemove);
		}
	}


	/**
	 * The finishing methods of the product (only the active ones when asked), ordered by code,
	 * each loaded.
	 */
	public ArrayList loadAll(Transaction trans, long productID, boolean onlyActive, boolean flag2) throws ServerArchipelException
	{
		// -1 for the customer and the size fails both > 0 checks, so no product-list filter is
		// added.
		return loadAll(trans, productID, onlyActive, flag2, -1, -1);
	}

	/**
	 * The same; with a customer only the finishing methods of the product in the customer's
	 * product list (the price list per customer), for the size when given.
	 */
	public ArrayList loadAll(Transaction trans, long productID, boolean onlyActive, boolean flag2, long customerID, long sizeDefinitionID) throws ServerArchipelException
	{
		StringBuilder sql = new StringBuilder("select PFM.FINISHINGMETHOD_ID from PRODUCTFINISHINGMETHOD PFM, FINISHINGMETHOD FM "
				+ "where PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PFM.PRODUCT_ID = ?");
		// params collects the bind values in the order their placeholders appear in the growing
		// SQL, and loadFinishingMethods binds them by that position.
		ArrayList params = new ArrayList();
		params.add(Long.valueOf(productID));
		if (onlyActive)
			sql.append(" and FM.ACTIVE = 'Y'");
		// Example: with customer 7 and size 0 the text gains one placeholder and params becomes
		// [productID, 7]; with size 12 as well it gains a second one and [productID, 7, 12]. A
		// size without a customer is ignored.
		if (customerID > 0)
		{
			sql.append(" and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = PFM.PRODUCT_ID and PLPC.FINISHINGMETHOD_ID = PFM.FINISHINGMETHOD_ID "
					+ "and PLPC.CUSTOMER_ID = ?" + (sizeDefinitionID > 0 ? " and PLPC.SIZEDEFINITION_ID = ?" : "") + ")");
			params.add(Long.valueOf(customerID));
			if (sizeDefinitionID > 0)
				params.add(Long.valueOf(sizeDefinitionID));
		}
		sql.append(" order by FM.CODE");
		return loadFinishingMethods(trans, productID, sql.toString(), params);
	}

	/** The product finishing methods whose keys the query (with its parameters) gives, loaded. */
	private ArrayList loadFinishingMethods(Transaction trans, long productID, String sql, ArrayList params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList productFinishingMethods = new ArrayList();
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// Values are bound with setObject by list position, counted from 1, so params must
			// match the placeholders in number and order.
			for (int i = 0; i < params.size(); i++)
				stmt.setObject(i + 1, params.get(i));
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Only the first column is read; any other selected column serves the query alone.
				ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(1));
				pfm.setProduct(new Product(productID));
				productFinishingMethods.add(pfm);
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
		// Each key becomes a fully loaded object only after the cursor is closed, as in the
		// two-argument loadAll.
		for (Object pfm : productFinishingMethods)
			load(trans, (ProductFinishingMethod) pfm);
		return productFinishingMethods;
	}

	/**
	 * The finishing methods the customer can order the product in on the web: those of the
	 * customer's product list for the product in the size (or the size "*") that are active today.
	 */
	public ArrayList getFinishingMethodsForWeb(Transaction trans, long customerID, long productID, long sizeID, long webUserLanguageID, long sizeStarID) throws ServerArchipelException
	{
		// The six values follow the placeholders: product, customer, the two size keys for the in
		// list, then today twice for the start check and the end check.
		ArrayList params = new ArrayList();
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		params.add(Long.valueOf(productID));
		params.add(Long.valueOf(customerID));
		params.add(Long.valueOf(sizeID));
		params.add(Long.valueOf(sizeStarID));
		params.add(today);
		params.add(today);
		// FM.CODE is selected because a distinct query can only be ordered by selected columns;
		// only column 1 is read. A row active from today counts, while a row whose DATEINACTIVE is
		// today does not. When rows exist for both the size and the size "*", distinct keeps the
		// method once.
		return loadFinishingMethods(trans, productID, "select distinct FM.FINISHINGMETHOD_ID, FM.CODE from FINISHINGMETHOD FM, PRODUCTLISTPERCUSTOMER PLPC "
				+ "where PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PLPC.PRODUCT_ID = ? and PLPC.CUSTOMER_ID = ? and PLPC.SIZEDEFINITION_ID in (?, ?) "
				+ "and PLPC.DATEACTIVE <= ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > ?) order by FM.CODE", params);
	}

	/**
	 * The number of days a cleaned item of the product and finishing method stays usable; 0 for
	 * no limit.
	 */
	public long getExpirationDays(Transaction trans, long productID, long finishingMethodID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// nvl turns a null EXPIRATIONDAYS into 0; a pair with no row also gives 0, through the
			// return at the end.
			stmt = trans.getConnection().prepareStatement("select nvl(EXPIRATIONDAYS, 0) from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?");
			stmt.setLong(1, productID);
			stmt.setLong(2, finishingMethodID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getLong(1);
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
	 * The quantity delivered on the delivery note of the products whose finishing method carries
	 * the special charge.
	 */
	public int getQtyDeliveredForSpecialChargeFromDeliveryNote(Transaction trans, long packingNoteID, long specialChargeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The sum over no lines is null, which nvl turns into 0. Using exists counts each line
			// once, even when several charge rows match its pair.
			stmt = trans.getConnection().prepareStatement("select nvl(sum(PNL.DELIVEREDAMOUNT), 0) from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? "
					+ "and exists (select 1 from PRODUCTFINISHINGMETHODCHARGE PFMC where PFMC.PRODUCT_ID = PNL.PRODUCT_ID and PFMC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID "
					+ "and PFMC.SPECIALCHARGE_ID = ?)");
			stmt.setLong(1, packingNoteID);
			stmt.setLong(2, specialChargeID);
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
	 * Whether the destination product has every finishing method that the customer's product
	 * list has for the source product.
	 */
	public boolean isFinMethodDefinedForProductConversion(Transaction trans, long customerId, long sourceProductId, long destinationProductId) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Counts the customer's rows for the source product whose finishing method has no link
			// on the destination product; the result is true only for a count of 0. Example: rows
			// with methods A and B against a destination with only A give 1, so false. A customer
			// without rows for the source gives 0, so true.
			stmt = trans.getConnection().prepareStatement("select count(*) from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? "
					+ "and not exists (select 1 from PRODUCTFINISHINGMETHOD PFM where PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID)");
			stmt.setLong(1, customerId);
			stmt.setLong(2, sourceProductId);
			stmt.setLong(3, destinationProductId);
			rs = stmt.executeQuery();
			return rs.next() && rs.getLong(1) == 0;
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
	 * The special charges of the product and finishing method pair: all of them (frequency 0) or
	 * those of the frequency.
	 */
	public ArrayList loadRelatedSpecialCharges(Transaction trans, long productID, long finishingMethodID, int frequency) throws ServerArchipelException
	{
		// The frequency is written into the SQL text instead of being bound, and 0 adds no
		// condition. Example: frequency 3 appends " and SC.FREQUENCY = 3".
		return loadSpecialCharges(trans, productID, finishingMethodID, frequency == 0 ? "" : " and SC.FREQUENCY = " + frequency);
	}

	/**
	 * The same; without charging per delivered piece for rent, all of them (frequency 0) leaves
	 * out the charges of frequency 2, which are then charged separately.
	 */
	public ArrayList loadRelatedSpecialCharges(Transaction trans, long productID, long finishingMethodID, int frequency, boolean specialChargeDelPerPieceRent)
			throws ServerArchipelException
	{
		if (frequency == 0 && !specialChargeDelPerPieceRent)
			return loadSpecialCharges(trans, productID, finishingMethodID, " and nvl(SC.FREQUENCY, 0) <> 2");
		return loadRelatedSpecialCharges(trans, productID, finishingMethodID, frequency);
	}

	private ArrayList loadSpecialCharges(Transaction trans, long productID, long finishingMethodID, String condition) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList charges = new ArrayList();
		try
		{
			// The condition is appended after the two placeholders and must bind nothing of its
			// own; the join with SPECIALCHARGE supplies the SC alias it uses.
			stmt = trans.getConnection().prepareStatement("select PFMC.SPECIALCHARGE_ID, PFMC.SYSTEMUSER_ID, PFMC.TIMESTAMP from PRODUCTFINISHINGMETHODCHARGE PFMC, SPECIALCHARGE SC "
					+ "where PFMC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID and PFMC.PRODUCT_ID = ? and PFMC.FINISHINGMETHOD_ID = ?" + condition);
			stmt.setLong(1, productID);
			stmt.setLong(2, finishingMethodID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Each charge holds only its key and the link row's user and time; nothing else of
				// the charge is loaded.
				SpecialCharge charge = new SpecialCharge(rs.getLong(1));
				charge.setSystemUserID(rs.getLong(2));
				charge.setTimestamp(rs.getTimestamp(3));
				charges.add(charge);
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
		return charges;
	}
}
