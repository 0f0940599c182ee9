/*
 * Records which items belong to a client invoice category, each item being a product with a size
 * and a finishing method. Each item is a row of CLIENTINVOICECATEGORYPRODUCT with its own
 * generated key. PDPOChild drives create, store and remove, passing the category key as parent.
 * The children are ProductListPerCustomer objects, and their product, size and finishing method
 * must all be set before they are written. select reads one seven-column layout, which serves both
 * the category's items and the customer's product-list items not yet in the category.
 * getClientInvoiceCategoryProductSelfPaid checks through CLIENTBILLINGINFO whether a client's
 * category holds an item.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the products (product, size and finishing method) of a client invoice category
 * (table CLIENTINVOICECATEGORYPRODUCT): the products the clients of the category pay themselves.
 * The children are ProductListPerCustomer objects that carry the product, size and finishing
 * method; their key is that of the row.
 */
@Repository
public class PDClientInvoiceCategoryProduct extends PDPOChild<PersistentObject> implements IPDClientInvoiceCategoryProduct {

	public PDClientInvoiceCategoryProduct() {
		// Category key and row key close both the insert column list and the update where clause,
		// so one bind fills both; the delete takes the row key alone.
		super("insert into CLIENTINVOICECATEGORYPRODUCT (PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP, CLIENTINVOICECATEGORY_ID, "
				+ "CLIENTINVOICECATEGPRODUCT_ID) values (?, ?, ?, ?, ?, ?, ?)",
				"update CLIENTINVOICECATEGORYPRODUCT set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where CLIENTINVOICECATEGORY_ID = ? and CLIENTINVOICECATEGPRODUCT_ID = ?",
				"delete from CLIENTINVOICECATEGORYPRODUCT where CLIENTINVOICECATEGPRODUCT_ID = ?");
		REMOVE_ALL = "delete from CLIENTINVOICECATEGORYPRODUCT where CLIENTINVOICECATEGORY_ID = ?";
		TABLENAME = "CLIENTINVOICECATEGORYPRODUCT";
		TABLENAME_ID = "CLIENTINVOICECATEGPRODUCT_ID";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "CLIENTINVOICECATEGORYPRODUCT " + po.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID) throws Exception {
		// The key is fetched through the statement's own connection, the one that runs the insert.
		long id = getTableNextID(stmt.getConnection(), "CLIENTINVOICECATEGORYPRODUCT");
		bind(stmt, parentID, (ProductListPerCustomer) po, sysUserID, id);
		stmt.executeUpdate();
		// The key is set on the object only after the insert succeeds, so a failed insert leaves
		// the object's key unchanged.
		po.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID) throws Exception {
		bind(stmt, parentID, (ProductListPerCustomer) po, sysUserID, po.getID());
		// Zero rows updated, such as a row removed meanwhile, raises NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private void bind(PreparedStatement stmt, long parentID, ProductListPerCustomer plpc, long sysUserID, long id) throws SQLException {
		int col = 1;
		// Product, size and finishing method are dereferenced without a null check, so each must
		// be set.
		stmt.setLong(col++, plpc.getProduct().getID());
		stmt.setLong(col++, plpc.getSizeDefinition().getID());
		stmt.setLong(col++, plpc.getFinishingMethod().getID());
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(col++, now);
		stmt.setLong(col++, parentID);
		stmt.setLong(col++, id);
		// Only the timestamp is written back; create sets the key itself.
		plpc.setTimestamp(now);
	}

	/**
	 * Reads product, size and finishing method (keys, codes) from column 2 on.
	 */
	private ArrayList<PersistentObject> select(Transaction trans, String sql, long... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PersistentObject> result = new ArrayList<PersistentObject>();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			// params bind in order to placeholders 1, 2 and so on. The sql must select the key,
			// then the product key and code, size key and code, and finishing method key and code,
			// in that order.
			for (int i = 0; i < params.length; i++) {
				stmt.setLong(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int col = 1;
				// Column 1 becomes the item's key: the row key for stored items, or 0 for items
				// not yet stored.
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(col++));
				Product product = new Product(rs.getLong(col++));
				product.setCode(rs.getString(col++));
				plpc.setProduct(product);
				SizeDefinition size = new SizeDefinition(rs.getLong(col++));
				size.setCode(rs.getString(col++));
				plpc.setSizeDefinition(size);
				FinishingMethod fm = new FinishingMethod(rs.getLong(col++));
				fm.setCode(rs.getString(col++));
				plpc.setFinishingMethod(fm);
				result.add(plpc);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The products of the client invoice category, by product, size and finishing method code.
	 */
	@Override
	public ArrayList<PersistentObject> loadAll(Transaction trans, long clientInvoiceCategoryID) throws ServerArchipelException {
		// Ordered by product code, then size code, then finishing method code.
		return select(trans, "select X.CLIENTINVOICECATEGPRODUCT_ID, P.PRODUCT_ID, P.CODE, SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE "
				+ "from CLIENTINVOICECATEGORYPRODUCT X, PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM where X.CLIENTINVOICECATEGORY_ID = ? "
				+ "and P.PRODUCT_ID = X.PRODUCT_ID and SD.SIZEDEFINITION_ID = X.SIZEDEFINITION_ID and FM.FINISHINGMETHOD_ID = X.FINISHINGMETHOD_ID "
				+ "order by P.CODE, SD.CODE, FM.CODE", clientInvoiceCategoryID);
	}

	/**
	 * The lines of the customer's product list not yet in the client invoice category (key 0).
	 */
	@Override
	public ArrayList getAllAvailableProductsPerClientInvoiceCategory(Transaction trans, long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
		// distinct folds repeated product-list lines for the same item into one, and the constant
		// 0 gives each result key 0. The not exists subquery drops items already in the category,
		// and order by 3, 5, 7 sorts by the three codes.
		return select(trans, "select distinct 0, P.PRODUCT_ID, P.CODE, SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE "
				+ "from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM where PLPC.CUSTOMER_ID = ? "
				+ "and P.PRODUCT_ID = PLPC.PRODUCT_ID and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID "
				+ "and not exists (select 1 from CLIENTINVOICECATEGORYPRODUCT X where X.CLIENTINVOICECATEGORY_ID = ? and X.PRODUCT_ID = PLPC.PRODUCT_ID "
				+ "and X.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and X.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID) order by 3, 5, 7", customerID, clientInvoiceCategoryID);
	}

	/**
	 * 1 when the product (size, finishing method) is in the invoice category of the client, so the
	 * client pays it himself; else 0.
	 */
	@Override
	public int getClientInvoiceCategoryProductSelfPaid(Transaction trans, long clientID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The client's category comes from CLIENTBILLINGINFO. A client without billing info,
			// or whose category lacks the item, counts 0.
			stmt = trans.getConnection().prepareStatement("select count(*) from CLIENTBILLINGINFO CBI, CLIENTINVOICECATEGORYPRODUCT X where CBI.CLIENT_ID = ? "
					+ "and X.CLIENTINVOICECATEGORY_ID = CBI.CLIENTINVOICECATEGORY_ID and X.PRODUCT_ID = ? and X.SIZEDEFINITION_ID = ? and X.FINISHINGMETHOD_ID = ?");
			stmt.setLong(1, clientID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finishingMethodID);
			rs = stmt.executeQuery();
			// Any count above zero gives 1, so duplicate rows still give 1; the result is a flag,
			// never a count.
			return (rs.next() && rs.getLong(1) > 0) ? 1 : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns instead of throwing.
		return 0;
	}

	@Override
	public void remove(Transaction trans, long clientInvoiceCategoryID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Deletes by category and the three item keys rather than by row key, so every row for
			// that item in the category is removed.
			stmt = trans.getConnection().prepareStatement("delete from CLIENTINVOICECATEGORYPRODUCT where CLIENTINVOICECATEGORY_ID = ? and PRODUCT_ID = ? "
					+ "and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?");
			stmt.setLong(1, clientInvoiceCategoryID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finishingMethodID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
