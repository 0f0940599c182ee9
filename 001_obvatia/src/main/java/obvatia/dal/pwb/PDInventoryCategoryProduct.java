/*
 * Stores the link rows between an inventory category and its products. create, store and remove
 * bind the insert, update and delete given to the base constructor, with the category as the
 * parent ID and the product as the child. The bulk methods here load, list, copy, count and remove
 * links. Every list is built by first reading product IDs, closing the cursor, and then loading
 * each product through pdProduct. The available-products and copy queries both leave out products
 * that another category of the same customer, with the same use for invoicing, already holds.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the products of an inventory category (table INVENTORYCATEGORYPRODUCT); the
 * children are the Product objects themselves.
 */
@Repository
public class PDInventoryCategoryProduct extends PDPOChild<PersistentObject> implements IPDInventoryCategoryProduct {

	/**
	 * Never assigned in this class; loadProducts calls it once per product ID found.
	 */
	private IPDProduct pdProduct;

	public PDInventoryCategoryProduct() {
		// The insert binds category, product, user and time; the update puts user and time first
		// and the two keys last; the delete binds category and then product.
		super("insert into INVENTORYCATEGORYPRODUCT (INVENTORYCATEGORY_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update INVENTORYCATEGORYPRODUCT set SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVENTORYCATEGORY_ID = ? and PRODUCT_ID = ?",
				"delete from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = ? and PRODUCT_ID = ?");
		// Deletes every product link of one category in a single statement.
		REMOVE_ALL = "delete from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = ?";
		TABLENAME = "INVENTORYCATEGORYPRODUCT";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "INVENTORYCATEGORYPRODUCT " + po.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID) throws Exception {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID) throws Exception {
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, parentID);
		stmt.setLong(4, po.getID());
		stmt.executeUpdate();
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, PersistentObject po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.executeUpdate();
	}

	/**
	 * The params are bound as longs in the order given, one per ? mark; int arguments such as the
	 * use for invoicing widen to long.
	 */
	private ArrayList<PersistentObject> loadProducts(Transaction trans, String sql, long... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setLong(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Only column 1 is read, and extra selected columns are ignored.
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Products are loaded only after the result set and statement are closed, so pdProduct's
		// own queries never run while this cursor is open; the query's order is kept.
		ArrayList<PersistentObject> result = new ArrayList<PersistentObject>();
		for (Long id : ids) {
			Product product = new Product(id.longValue());
			pdProduct.loadInfo(trans, product);
			result.add(product);
		}
		return result;
	}

	/**
	 * The products of the inventory category, loaded, in the order of their code.
	 */
	@Override
	public ArrayList<PersistentObject> loadAll(Transaction trans, long inventoryCategoryID) throws ServerArchipelException {
		return loadProducts(trans, "select ICP.PRODUCT_ID from INVENTORYCATEGORYPRODUCT ICP, PRODUCT P where ICP.INVENTORYCATEGORY_ID = ? "
				+ "and P.PRODUCT_ID = ICP.PRODUCT_ID order by P.CODE", inventoryCategoryID);
	}

	/**
	 * The products of the customer's product list that no other inventory category of the
	 * customer with the same use for invoicing holds (with the tax group, when given, only those
	 * of it).
	 */
	@Override
	public ArrayList getAllAvailableProductsPerInventoryCategory(Transaction trans, long customerID, long inventoryCategoryID, long taxGroupID, int useForInvoicing)
			throws ServerArchipelException {
		// Parameters run: customer for the product list, customer again for the other categories,
		// the category to leave out, and the use for invoicing. The category itself is excluded,
		// so products it already holds stay in the list. P.CODE is selected only because a
		// distinct query ordered by P.CODE needs it in the select list.
		String sql = "select distinct P.PRODUCT_ID, P.CODE from PRODUCT P where exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? "
				+ "and PLPC.PRODUCT_ID = P.PRODUCT_ID) and not exists (select 1 from INVENTORYCATEGORYPRODUCT ICP, INVENTORYCATEGORY IC "
				+ "where ICP.PRODUCT_ID = P.PRODUCT_ID and IC.INVENTORYCATEGORY_ID = ICP.INVENTORYCATEGORY_ID and IC.CUSTOMER_ID = ? "
				+ "and IC.INVENTORYCATEGORY_ID <> ? and IC.USEFORINVOICING = ?)";
		// The tax group condition is appended after the closing parenthesis, so it filters P and
		// not the subquery, and its value is bound last; with taxGroupID 0 or below there is no
		// tax group filter.
		if (taxGroupID > 0) {
			return loadProducts(trans, sql + " and P.TAXGROUP_ID = ? order by P.CODE", customerID, customerID, inventoryCategoryID, useForInvoicing, taxGroupID);
		}
		return loadProducts(trans, sql + " order by P.CODE", customerID, customerID, inventoryCategoryID, useForInvoicing);
	}

	/**
	 * Copies the products of one inventory category to another of the customer (after removing
	 * the target's products with eraseProducts), leaving out those the target holds already and
	 * those another category of the customer with the same use for invoicing holds.
	 */
	@Override
	public void copyProductsFromInventoryCategory(CallbackObject callbackObject, Transaction trans, long fromInventoryCategoryID, long toInventoryCategoryID,
			long customerID, boolean eraseProducts, int useForInvoicing) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Erasing first empties the target, so the duplicate check below then finds nothing to
			// skip.
			if (eraseProducts) {
				removeAll(trans, toInventoryCategoryID);
			}
			// The whole copy runs as one insert-select in the database. The customer and use for
			// invoicing come from the caller and are not read from the target category's row.
			stmt = trans.getConnection().prepareStatement("insert into INVENTORYCATEGORYPRODUCT (INVENTORYCATEGORY_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) "
					+ "select ?, S.PRODUCT_ID, ?, ? from INVENTORYCATEGORYPRODUCT S where S.INVENTORYCATEGORY_ID = ? "
					+ "and not exists (select 1 from INVENTORYCATEGORYPRODUCT T where T.INVENTORYCATEGORY_ID = ? and T.PRODUCT_ID = S.PRODUCT_ID) "
					+ "and not exists (select 1 from INVENTORYCATEGORYPRODUCT O, INVENTORYCATEGORY IC where O.PRODUCT_ID = S.PRODUCT_ID "
					+ "and IC.INVENTORYCATEGORY_ID = O.INVENTORYCATEGORY_ID and IC.CUSTOMER_ID = ? and IC.INVENTORYCATEGORY_ID <> ? and IC.USEFORINVOICING = ?)");
			// Binding order: target, user, now, source, target for the duplicate check, customer,
			// target again to exclude it from the other categories, and the use for invoicing.
			int col = 1;
			stmt.setLong(col++, toInventoryCategoryID);
			stmt.setLong(col++, trans.getSysUserID());
			stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(col++, fromInventoryCategoryID);
			stmt.setLong(col++, toInventoryCategoryID);
			stmt.setLong(col++, customerID);
			stmt.setLong(col++, toInventoryCategoryID);
			stmt.setInt(col++, useForInvoicing);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean existsInventoryCategoryForProduct(Transaction trans, long productID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Counts the product's links in all categories of all customers.
			stmt = trans.getConnection().prepareStatement("select count(*) from INVENTORYCATEGORYPRODUCT where PRODUCT_ID = ?");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			// An empty result or a count of 0 both give false.
			return rs.next() && rs.getLong(1) > 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public void remove(Transaction trans, long inventoryCategoryID, long productID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// REMOVE binds the category first and the product second, the same order as the
			// single-row remove above.
			stmt = trans.getConnection().prepareStatement(REMOVE);
			stmt.setLong(1, inventoryCategoryID);
			stmt.setLong(2, productID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
