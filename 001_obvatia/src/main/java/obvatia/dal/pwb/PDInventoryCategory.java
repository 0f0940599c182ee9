/*
 * Reads and writes inventory categories. create and store share createOrStore, which binds the
 * category's columns and stamps the user and time. It then writes the category's descriptions into
 * INVENTORYCATEGORY_DESC through descriptionHelper, and loadInfo reads them back and keeps the
 * text of the session's language. The products of a category are handled through
 * pdInventoryCategoryProduct: they are written after create or store, removed before the category
 * row and loaded only by loadDetails. getAllUsedForOptionSelected tells, for one customer, which
 * "use for invoicing" options the customer's other categories already take.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The inventory categories of the residential customers (INVENTORYCATEGORY, descriptions in
 * INVENTORYCATEGORY_DESC); what each is used for in the invoicing of the clients.
 */
@Repository
public class PDInventoryCategory extends PersistenceDelegate<InventoryCategory> implements IPDInventoryCategory {

	/** The number of options of "use for invoicing". */
	private static final int USE_FOR_INVOICING_OPTIONS = 5;

	/**
	 * Keyed by the category's ID, and used by both the write path and loadInfo, so descriptions
	 * are saved and read with the same key.
	 */
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("INVENTORYCATEGORY_DESC");

	/**
	 * Never assigned in this class; the after-create, after-store and before-remove hooks and
	 * loadDetails all call it.
	 */
	private IPDInventoryCategoryProduct pdInventoryCategoryProduct;

	/**
	 * In CREATE the ID is the first of seven columns and in STORE it is the last parameter;
	 * createOrStore binds in exactly that order, so a new column means changing both strings, the
	 * getParams count and the binding together.
	 */
	public PDInventoryCategory() {
		TABLENAME = "INVENTORYCATEGORY";
		TABLENAME_ID = "INVENTORYCATEGORY_ID";
		CREATE = "insert into INVENTORYCATEGORY (INVENTORYCATEGORY_ID, CATEGORYCODE, CUSTOMER_ID, USEFORINVOICING, CLIENTCATINVENTORYINVOICETO, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update INVENTORYCATEGORY set CATEGORYCODE = ?, CUSTOMER_ID = ?, USEFORINVOICING = ?, CLIENTCATINVENTORYINVOICETO = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVENTORYCATEGORY_ID = ? ";
		LOAD = "select CATEGORYCODE, CUSTOMER_ID, USEFORINVOICING, CLIENTCATINVENTORYINVOICETO, SYSTEMUSER_ID, TIMESTAMP from INVENTORYCATEGORY where INVENTORYCATEGORY_ID = ? ";
		REMOVE = "delete from INVENTORYCATEGORY where INVENTORYCATEGORY_ID = ? ";
	}

	/**
	 * One binding routine serves insert and update. On create a new ID from getTableNextID is
	 * bound first and put on obj. On store the existing ID is bound last for the where clause. For
	 * create the ID is at 1, code 2, customer 3, use 4, invoice-to 5, user 6 and timestamp 7; for
	 * store the same values sit at 1 to 6 and the ID at 7. The ID used is returned.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, InventoryCategory obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = obj.getID();
		if (createOperation) {
			id = getTableNextID(conn, "INVENTORYCATEGORY");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCategoryCode());
		// A category without a customer writes a NUMERIC null instead of an ID.
		if (obj.getCustomer() != null)
			stmt.setLong(idx++, obj.getCustomer().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setInt(idx++, obj.getUseForInvoicing());
		stmt.setInt(idx++, obj.getClientCategoryInventoryInvoiceTo());
		stmt.setLong(idx++, sysUserID);
		// One timestamp is both written to the row and set on obj, so the object matches what was
		// stored.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		if (!createOperation)
			stmt.setLong(idx++, id);
		int rows = stmt.executeUpdate();
		// An update that touched no row means the category is gone, and this is reported as
		// NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// User and timestamp are put on obj only after the statement ran without an exception.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		// the description typed on the screen is the one of the user's language
		if (obj.getDescription() != null)
			obj.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), obj.getDescription()));
		// All descriptions, including the one just added, are written under id, which on create is
		// only known after the steps above.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, InventoryCategory obj, long sysUserID) throws Exception {
		// Passing true makes createOrStore generate, bind and return a new ID.
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, InventoryCategory obj, long sysUserID) throws Exception {
		// Passing false binds the object's own ID as the key, so obj must already carry a stored
		// ID.
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, InventoryCategory obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// No row for the ID raises the same NO_DATA_FOUND SQLException as a failed store.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setCategoryCode(rs.getString(idx++));
			// getLong gives 0 for a null column, so wasNull, checked right after it, decides
			// between no customer and a Customer carrying only the ID.
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setUseForInvoicing(rs.getInt(idx++));
			obj.setClientCategoryInventoryInvoiceTo(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// Every language is loaded. The session language's text then becomes the plain
			// description, or null when that language has none, and createOrStore adds it back
			// under that language on the next save.
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
			DescriptionObject description = obj.getDescription(getSession().getCurrentLanguage());
			obj.setDescription(description == null ? null : description.getDescription());
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The products of the category are stored with it (JInventoryCategory sends them along). */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, InventoryCategory obj) throws ServerArchipelException {
		// Only a null list skips storeAll, so a category saved without a product list leaves its
		// product rows untouched by this class.
		if (obj.getAllProducts() != null)
			pdInventoryCategoryProduct.storeAll(trans, obj.getID(), obj.getAllProducts());
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, InventoryCategory obj) throws ServerArchipelException {
		// Same rule as after create, so saving an edited category passes its product list on to
		// storeAll.
		if (obj.getAllProducts() != null)
			pdInventoryCategoryProduct.storeAll(trans, obj.getID(), obj.getAllProducts());
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		// The category's product rows are deleted first, before the category row they point to.
		pdInventoryCategoryProduct.removeAll(trans, id);
	}

	@Override
	public void loadDetails(Transaction trans, InventoryCategory obj) throws ServerArchipelException {
		// loadInfo does not read products, so a category has them only after this call.
		obj.setAllProducts(pdInventoryCategoryProduct.loadAll(trans, obj.getID()));
	}

	/**
	 * Per option of "use for invoicing": TRUE when another inventory category of the customer
	 * already uses it, null when it is free.
	 */
	public Boolean[] getAllUsedForOptionSelected(Transaction trans, long inventoryCategoryID, long customerID) throws ServerArchipelException {
		// Entries start as null, and only the options 0 to 4 found in the customer's other
		// categories become TRUE. Stored options 1 and 3 give {null, TRUE, null, TRUE, null}.
		Boolean[] used = new Boolean[USE_FOR_INVOICING_OPTIONS];
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select distinct USEFORINVOICING from INVENTORYCATEGORY where CUSTOMER_ID = ? and INVENTORYCATEGORY_ID <> ? ");
			stmt.setLong(1, customerID);
			// Excluding the given category lets it keep its own option without seeing it as taken;
			// an ID of 0 excludes nothing real.
			stmt.setLong(2, inventoryCategoryID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int option = rs.getInt(1);
				// Values outside 0 to 4 would not fit the array and are skipped.
				if (option >= 0 && option < USE_FOR_INVOICING_OPTIONS)
					used[option] = Boolean.TRUE;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return used;
	}
}
