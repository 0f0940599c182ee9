/*
 * Maps ClientCategory to CLIENTCATEGORY and keeps its ClientCategoryInventory entries in step,
 * handing each entry to pdClientCategoryInventory. loadDetails reads the entry IDs first and then
 * loads each entry. Saving the category runs storeInventories through the after-create and
 * after-store hooks, which act on each entry's flag. Removing it first deletes its entries through
 * the before-remove hook. getAllUsedForOptionSelectedPerClientCategory reports which invoicing
 * options the customer's inventory categories use.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientCategoryInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of ClientCategory: the rows of table CLIENTCATEGORY, its inventory categories in
 * CLIENTCATEGORYINVENTORY.
 */
@Repository
public class PDClientCategory extends PersistenceDelegate<ClientCategory> implements IPDClientCategory {

	/** The number of use for invoicing options of the inventory categories. */
	private static final int USE_FOR_INVOICING_OPTIONS = 5;

	/**
	 * Loads, creates, stores and removes the entries in CLIENTCATEGORYINVENTORY for this class.
	 */
	private IPDClientCategoryInventory pdClientCategoryInventory;

	public PDClientCategory() {
		TABLENAME = "CLIENTCATEGORY";
		TABLENAME_ID = "CLIENTCATEGORY_ID";
		// The ID comes last in CREATE as in STORE, so create and store share one bind.
		CREATE = "insert into CLIENTCATEGORY (CATEGORYCODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, CLIENTCATEGORY_ID) values (" + getParams(5) + ")";
		LOAD = "select CLIENTCATEGORY_ID, CATEGORYCODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from CLIENTCATEGORY where CLIENTCATEGORY_ID = ?";
		STORE = "update CLIENTCATEGORY set CATEGORYCODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTCATEGORY_ID = ?";
		REMOVE = "delete from CLIENTCATEGORY where CLIENTCATEGORY_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ClientCategory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID, which obj already holds.
			int col = 2;
			obj.setCategoryCode(rs.getString(col++));
			obj.setDescription(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The inventory categories of the client category.
	 */
	@Override
	public void loadDetails(Transaction trans, ClientCategory obj) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// IDs are collected and the statement closed before any entry is loaded, so the entry
		// loads run with no cursor of this method open.
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			stmt = trans.getConnection().prepareStatement("select CLIENTCATEGORYINVENTORY_ID from CLIENTCATEGORYINVENTORY where CLIENTCATEGORY_ID = ? "
					+ "order by CLIENTCATEGORYINVENTORY_ID");
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList inventories = new ArrayList();
		for (Long id : ids) {
			ClientCategoryInventory cci = new ClientCategoryInventory(id.longValue());
			pdClientCategoryInventory.load(trans, cci);
			inventories.add(cci);
		}
		// The list is replaced even when empty: a category without entries gets an empty list, not
		// null.
		obj.setAllInventories(inventories);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ClientCategory obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "CLIENTCATEGORY");
		bind(stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ClientCategory obj, long sysUserID) throws Exception {
		bind(stmt, obj, sysUserID, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private void bind(PreparedStatement stmt, ClientCategory obj, long sysUserID, long id) throws SQLException {
		int col = 1;
		stmt.setString(col++, obj.getCategoryCode());
		stmt.setString(col++, obj.getDescription());
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(col++, now);
		stmt.setLong(col++, id);
		// obj takes the written timestamp before the statement runs.
		obj.setTimestamp(now);
	}

	@Override
	protected void actionsAfterCreatePO(Transaction trans, ClientCategory obj) throws ServerArchipelException {
		// The entries are written in the same transaction as the category row.
		storeInventories(trans, obj);
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, ClientCategory obj) throws ServerArchipelException {
		storeInventories(trans, obj);
	}

	/**
	 * Writes the inventory categories of the client category by their flag: 'I' added, 'U'
	 * changed, 'D' removed.
	 */
	private void storeInventories(Transaction trans, ClientCategory obj) throws ServerArchipelException {
		// A null list leaves the stored entries untouched; an empty list also writes nothing.
		if (obj.getAllInventories() == null) {
			return;
		}
		for (Object o : obj.getAllInventories()) {
			ClientCategoryInventory cci = (ClientCategoryInventory) o;
			// Each entry is pointed at this category before writing, because bind takes the
			// category ID from it.
			cci.setClientCategory(obj);
			if (cci.getDbFlag() == 'I') {
				pdClientCategoryInventory.create(trans, cci);
			} else if (cci.getDbFlag() == 'U') {
				pdClientCategoryInventory.store(trans, cci);
			} else if (cci.getDbFlag() == 'D' && cci.getID() > 0) {
				pdClientCategoryInventory.remove(trans, cci.getID());
			}
		}
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		// The entries refer to the category by CLIENTCATEGORY_ID, so they are deleted before the
		// category itself.
		removeRecords(trans, "CLIENTCATEGORYINVENTORY", "CLIENTCATEGORY_ID", id);
	}

	/**
	 * The use for invoicing options (index: option) that the customer's inventory categories of
	 * the client category use (with allCategories those of all the customer's inventory
	 * categories).
	 */
	@Override
	public Boolean[] getAllUsedForOptionSelectedPerClientCategory(Transaction trans, long customerID, long clientCategoryID, boolean allCategories) throws ServerArchipelException {
		// Options that are not found stay null, not FALSE, so callers must treat null as unused.
		Boolean[] used = new Boolean[USE_FOR_INVOICING_OPTIONS];
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// With allCategories every inventory category of the customer counts; otherwise only
			// those linked to the client category through CLIENTCATEGORYINVENTORY. distinct
			// returns each option once.
			stmt = trans.getConnection().prepareStatement("select distinct IC.USEFORINVOICING from INVENTORYCATEGORY IC where IC.CUSTOMER_ID = ?"
					+ (allCategories ? "" : " and exists (select 1 from CLIENTCATEGORYINVENTORY CCI where CCI.CLIENTCATEGORY_ID = ? "
							+ "and CCI.INVENTORYCATEGORY_ID = IC.INVENTORYCATEGORY_ID)"));
			stmt.setLong(1, customerID);
			// The second placeholder exists only in the narrowed query, so it is bound only then.
			if (!allCategories) {
				stmt.setLong(2, clientCategoryID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int option = rs.getInt(1);
				// Values outside 0 to 4 are ignored. Example: options 0 and 3 in use give [TRUE,
				// null, null, TRUE, null].
				if (option >= 0 && option < USE_FOR_INVOICING_OPTIONS) {
					used[option] = Boolean.TRUE;
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return used;
	}
}
