/*
 * Maps ClientCategoryInventory, the link from a client category to an inventory category with its
 * invoice-to value and capped amount, to CLIENTCATEGORYINVENTORY, and answers questions about
 * these links. create and store share bind because CREATE and STORE both end with the ID.
 * loadDetails fills the linked inventory category through pdInventoryCategory. The yes/no checks
 * pass their SQL and values to count, which binds them in order and reads the first column of the
 * first row.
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
import obvatia.bl.pwb.InventoryCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of ClientCategoryInventory: the rows of table CLIENTCATEGORYINVENTORY, the inventory
 * categories of a client category with whom they are invoiced to and the capped amount.
 */
@Repository
public class PDClientCategoryInventory extends PersistenceDelegate<ClientCategoryInventory> implements IPDClientCategoryInventory {

	/**
	 * Used only by loadDetails to fill in the linked inventory category.
	 */
	private IPDInventoryCategory pdInventoryCategory;

	public PDClientCategoryInventory() {
		TABLENAME = "CLIENTCATEGORYINVENTORY";
		TABLENAME_ID = "CLIENTCATEGORYINVENTORY_ID";
		CREATE = "insert into CLIENTCATEGORYINVENTORY (CLIENTCATEGORY_ID, INVENTORYCATEGORY_ID, INVOICETO, CAPPEDAMOUNT, SYSTEMUSER_ID, TIMESTAMP, CLIENTCATEGORYINVENTORY_ID) "
				+ "values (" + getParams(7) + ")";
		LOAD = "select CLIENTCATEGORYINVENTORY_ID, CLIENTCATEGORY_ID, INVENTORYCATEGORY_ID, INVOICETO, CAPPEDAMOUNT, SYSTEMUSER_ID, TIMESTAMP from CLIENTCATEGORYINVENTORY "
				+ "where CLIENTCATEGORYINVENTORY_ID = ?";
		STORE = "update CLIENTCATEGORYINVENTORY set CLIENTCATEGORY_ID = ?, INVENTORYCATEGORY_ID = ?, INVOICETO = ?, CAPPEDAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CLIENTCATEGORYINVENTORY_ID = ?";
		REMOVE = "delete from CLIENTCATEGORYINVENTORY where CLIENTCATEGORYINVENTORY_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ClientCategoryInventory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID, which obj already holds.
			int col = 2;
			// The client category becomes an object holding only its ID; an SQL NULL here reads as
			// ID 0.
			obj.setClientCategory(new ClientCategory(rs.getLong(col++)));
			long inventoryCategoryID = rs.getLong(col++);
			// A NULL INVENTORYCATEGORY_ID gives a null inventory category, which loadDetails then
			// skips.
			obj.setInventoryCategory(rs.wasNull() ? null : new InventoryCategory(inventoryCategoryID));
			obj.setInvoiceTo(rs.getInt(col++));
			obj.setCappedAmount(rs.getDouble(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The inventory category, loaded.
	 */
	@Override
	public void loadDetails(Transaction trans, ClientCategoryInventory obj) throws ServerArchipelException {
		// The inventory category object made by loadInfo holds only its ID; loadInfo fills it in
		// place.
		if (obj.getInventoryCategory() != null) {
			pdInventoryCategory.loadInfo(trans, obj.getInventoryCategory());
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ClientCategoryInventory obj, long sysUserID) throws Exception {
		// The new ID is returned but is not set on obj here.
		long id = getTableNextID(conn, "CLIENTCATEGORYINVENTORY");
		bind(stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ClientCategoryInventory obj, long sysUserID) throws Exception {
		bind(stmt, obj, sysUserID, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private void bind(PreparedStatement stmt, ClientCategoryInventory obj, long sysUserID, long id) throws SQLException {
		int col = 1;
		// Both the client category and the inventory category must be set on obj; if either is
		// null, bind fails before the statement runs.
		stmt.setLong(col++, obj.getClientCategory().getID());
		stmt.setLong(col++, obj.getInventoryCategory().getID());
		stmt.setInt(col++, obj.getInvoiceTo());
		stmt.setDouble(col++, obj.getCappedAmount());
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(col++, now);
		stmt.setLong(col++, id);
		obj.setTimestamp(now);
	}

	/**
	 * The client categories (key, code and description) that the inventory category belongs to.
	 */
	@Override
	public ArrayList getAllClientCategoriesPerInvenotryCategory(Transaction trans, long inventoryCategoryID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ClientCategory> result = new ArrayList<ClientCategory>();
		try {
			// exists instead of a join lists each client category once, even when it is linked
			// several times. Only ID, code and description are filled, sorted by code.
			stmt = trans.getConnection().prepareStatement("select CC.CLIENTCATEGORY_ID, CC.CATEGORYCODE, CC.DESCRIPTION from CLIENTCATEGORY CC where exists "
					+ "(select 1 from CLIENTCATEGORYINVENTORY CCI where CCI.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID and CCI.INVENTORYCATEGORY_ID = ?) order by CC.CATEGORYCODE");
			stmt.setLong(1, inventoryCategoryID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientCategory cc = new ClientCategory(rs.getLong(1));
				cc.setCategoryCode(rs.getString(2));
				cc.setDescription(rs.getString(3));
				result.add(cc);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public boolean hasInventoriesLinked(Transaction trans, long clientCategoryID) throws ServerArchipelException {
		// Any link at all counts.
		return count(trans, "select count(*) from CLIENTCATEGORYINVENTORY where CLIENTCATEGORY_ID = ?", clientCategoryID) > 0;
	}

	/**
	 * Whether products of the inventory category are already in another inventory category of
	 * the client category.
	 */
	@Override
	public boolean hasProductsAlreadyLinkedToClientCategory(Transaction trans, long clientCategoryID, long inventoryCategoryID) throws ServerArchipelException {
		// Counts products of inventoryCategoryID (ICP2) that also belong to another inventory
		// category linked to the client category (ICP through CCI). The <> keeps the category from
		// matching itself when it is already linked. Example: linked category A holds p1 and p2, B
		// holds p2 and p3; checking B finds p2, so the count is 1 and the result is true.
		return count(trans, "select count(*) from INVENTORYCATEGORYPRODUCT ICP, CLIENTCATEGORYINVENTORY CCI, INVENTORYCATEGORYPRODUCT ICP2 "
				+ "where CCI.CLIENTCATEGORY_ID = ? and CCI.INVENTORYCATEGORY_ID <> ? and ICP.INVENTORYCATEGORY_ID = CCI.INVENTORYCATEGORY_ID "
				+ "and ICP2.INVENTORYCATEGORY_ID = ? and ICP2.PRODUCT_ID = ICP.PRODUCT_ID", clientCategoryID, inventoryCategoryID, inventoryCategoryID) > 0;
	}

	/**
	 * The values bind to placeholders 1 to n in the order given, so callers must pass one for each
	 * placeholder in the SQL.
	 */
	private long count(Transaction trans, String sql, long... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setLong(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			// No row gives 0.
			return rs.next() ? rs.getLong(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an SQLException, if handle returns instead of throwing; both yes/no
		// checks then answer false.
		return 0;
	}
}
