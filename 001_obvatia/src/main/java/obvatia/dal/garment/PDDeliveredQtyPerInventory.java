/*
 * Maps a delivered quantity of a wearer inventory, with its delivery date and optional invoice
 * header, to and from DELIVEREDQTYPERINVENTORY. create and store share bind, which writes the six
 * data columns in the order of the insert and update texts and returns the next free parameter
 * index, so one place keeps both statements in step. loadInfo reads the same columns back in
 * select order. setLinesToInvoiced runs its own update to attach an invoice header to rows that
 * have none yet.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.DeliveredQtyPerInventory;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of delivered qty per inventory (table DELIVEREDQTYPERINVENTORY).
 */
@Repository
public final class PDDeliveredQtyPerInventory extends PersistenceDelegate<DeliveredQtyPerInventory> implements IPDDeliveredQtyPerInventory {

	public PDDeliveredQtyPerInventory() {
		CREATE = "insert into DELIVEREDQTYPERINVENTORY (DELIVEREDQTYPERINVENTORY_ID, WEARERINVENTORY_ID, DELIVERYDATE, QUANTITY, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update DELIVEREDQTYPERINVENTORY set WEARERINVENTORY_ID = ?, DELIVERYDATE = ?, QUANTITY = ?, INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVEREDQTYPERINVENTORY_ID = ?";
		LOAD = "select DELIVEREDQTYPERINVENTORY_ID, WEARERINVENTORY_ID, DELIVERYDATE, QUANTITY, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP from DELIVEREDQTYPERINVENTORY where DELIVEREDQTYPERINVENTORY_ID = ?";
		REMOVE = "delete from DELIVEREDQTYPERINVENTORY where DELIVEREDQTYPERINVENTORY_ID = ?";
	}

	/**
	 * Example: starting at 1 it fills parameters 1 to 6 and returns 7; starting at 2 it fills 2 to
	 * 7 and returns 8.
	 */
	private int bind(PreparedStatement stmt, int col, DeliveredQtyPerInventory obj, long sysUserID) throws SQLException {
		if (obj.getWearerInventory() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerInventory().getID());
		}
		stmt.setDate(col++, obj.getDeliveryDate());
		stmt.setInt(col++, obj.getQuantity());
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInvoiceHeader().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, DeliveredQtyPerInventory obj, long sysUserID) throws Exception {
		// The ID takes parameter 1, so bind starts at 2 and its returned index is not needed.
		long id = getTableNextID(conn, "DELIVEREDQTYPERINVENTORY");
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, DeliveredQtyPerInventory obj, long sysUserID) throws Exception {
		int col = bind(stmt, 1, obj, sysUserID);
		// The index bind returns is the where clause placeholder, which takes the row ID.
		stmt.setLong(col, obj.getID());
		// Zero updated rows means the ID does not exist, reported as an SQLException with the
		// NO_DATA_FOUND vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, DeliveredQtyPerInventory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long wearerInventoryID = rs.getLong(col++);
			// Only SQL NULL gives no wearer inventory here; a stored 0 yields a reference with ID
			// 0. The invoice header below follows the same rule.
			obj.setWearerInventory(rs.wasNull() ? null : new WearerInventory(wearerInventoryID));
			obj.setDeliveryDate(rs.getDate(col++));
			obj.setQuantity(rs.getInt(col++));
			long invoiceHeaderID = rs.getLong(col++);
			obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Records the invoice on the quantities of the wearer inventories delivered up to the date
	 * that are not invoiced yet.
	 */
	@Override
	public void setLinesToInvoiced(Transaction trans, long invoiceHeaderID, ArrayList wearerInventories, Date deliveryDate) throws ServerArchipelException {
		// A null list returns without touching the database; an empty list prepares the statement
		// but updates nothing.
		if (wearerInventories == null) {
			return;
		}
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("update DELIVEREDQTYPERINVENTORY set INVOICEHEADER_ID = ? "
					+ "where WEARERINVENTORY_ID = ? and nvl(INVOICEHEADER_ID, 0) = 0 and DELIVERYDATE <= ?");
			for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
				stmt.setLong(1, invoiceHeaderID);
				// Every element must be a WearerInventory because of this cast; one update runs
				// per inventory.
				stmt.setLong(2, ((WearerInventory) it.next()).getID());
				stmt.setDate(3, deliveryDate);
				stmt.executeUpdate();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
