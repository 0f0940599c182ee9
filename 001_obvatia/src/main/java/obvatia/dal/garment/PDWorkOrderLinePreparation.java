/*
 * Persists how much of a receipt line was prepared and filled for a work order line, keyed by the
 * receipt ID together with the work order line ID. create and store bind values in the order of
 * the statements set in the constructor. The other methods run their own queries on the
 * Transaction's connection: they test whether a pair exists, sum quantities per receipt, or change
 * the quantities of one pair in place. No ID is generated here, because the caller supplies the
 * receipt ID as the object's ID.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLinePreparation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of the preparation of work order lines from received items (table
 * WORKORDERLINEPREPARATION). A row belongs to one receipt (receive in stock history line) and one
 * work order line; the object's ID is the ID of the receipt.
 */
@Repository
public final class PDWorkOrderLinePreparation extends PersistenceDelegate<WorkOrderLinePreparation> implements IPDWorkOrderLinePreparation {

	public PDWorkOrderLinePreparation() {
		CREATE = "insert into WORKORDERLINEPREPARATION (RECEIVEINSTOCKHISTORY_ID, WORKORDERLINE_ID, QTYPREPARED, QTYFILLED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update WORKORDERLINEPREPARATION set QTYPREPARED = ?, QTYFILLED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RECEIVEINSTOCKHISTORY_ID = ? and WORKORDERLINE_ID = ?";
		LOAD = "select RECEIVEINSTOCKHISTORY_ID, WORKORDERLINE_ID, QTYPREPARED, QTYFILLED, SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINEPREPARATION where RECEIVEINSTOCKHISTORY_ID = ?";
		REMOVE = "delete from WORKORDERLINEPREPARATION where RECEIVEINSTOCKHISTORY_ID = ?";
		// These hand the base class the table name and the receipt ID column as key column, in
		// place of a generated key.
		TABLENAME = "WORKORDERLINEPREPARATION";
		TABLENAME_ID = "RECEIVEINSTOCKHISTORY_ID";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WorkOrderLinePreparation obj, long sysUserID) throws Exception {
		int col = 1;
		// The key values come from the object, which must carry the receipt ID and a work order
		// line before create. A null work order line throws at this point.
		stmt.setLong(col++, obj.getID());
		stmt.setLong(col++, obj.getWorkOrderLine().getID());
		stmt.setInt(col++, obj.getQtyPrepared());
		stmt.setInt(col++, obj.getQtyFilled());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WorkOrderLinePreparation obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setInt(col++, obj.getQtyPrepared());
		stmt.setInt(col++, obj.getQtyFilled());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// Both key values are bound last, receipt first and then work order line, matching the
		// where clause of STORE.
		stmt.setLong(col++, obj.getID());
		stmt.setLong(col++, obj.getWorkOrderLine().getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WorkOrderLinePreparation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Columns are read by their fixed positions 2 to 6 in LOAD. The work order line comes
			// back as an object holding only its ID.
			obj.setWorkOrderLine(new WorkOrderLine(rs.getLong(2)));
			obj.setQtyPrepared(rs.getInt(3));
			obj.setQtyFilled(rs.getInt(4));
			obj.setSystemUserID(rs.getLong(5));
			obj.setTimestamp(rs.getTimestamp(6));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Whether items of the receipt were prepared for the work order line.
	 */
	@Override
	public boolean existsWorkOrderLinePreparation(Transaction trans, long workOrderLineID, long receiveInStockHistoryID) throws ServerArchipelException {
		boolean result = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select count(*) from WORKORDERLINEPREPARATION where WORKORDERLINE_ID = ? and RECEIVEINSTOCKHISTORY_ID = ?");
			stmt.setLong(1, workOrderLineID);
			stmt.setLong(2, receiveInStockHistoryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// count(*) always returns one row, and any count above zero means the pair exists.
				result = rs.getLong(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The quantity of the receipt prepared (or, with filled, already filled) for work order lines.
	 */
	@Override
	public int getQuantityPrepared(Transaction trans, boolean filled, long receiveInStockHistoryID) throws ServerArchipelException {
		int result = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only one of two fixed column names is spliced into the text, so the flag never
			// brings caller text into the SQL. Prepared quantities of 3 and 5 for one receipt sum
			// to 8, and a receipt with no rows gives 0.
			stmt = trans.getConnection().prepareStatement("select nvl(sum(" + (filled ? "QTYFILLED" : "QTYPREPARED")
					+ "), 0) from WORKORDERLINEPREPARATION where RECEIVEINSTOCKHISTORY_ID = ?");
			stmt.setLong(1, receiveInStockHistoryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Adds the quantity to the preparation of the work order line from the receipt (or sets it,
	 * when add is not set); with updateAlsoQtyFilled the filled quantity changes the same way.
	 */
	@Override
	public void updateQtyPrepared(Transaction trans, long workOrderLineID, long receiveInStockHistoryID, int quantity, boolean add,
			boolean updateAlsoQtyFilled) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// With add, nvl treats a NULL quantity as 0 so the increment still applies: a prepared
			// 4 plus quantity 2 becomes 6. Without add the column becomes 2.
			String prepared = add ? "nvl(QTYPREPARED, 0) + ?" : "?";
			String filled = add ? "nvl(QTYFILLED, 0) + ?" : "?";
			stmt = trans.getConnection().prepareStatement("update WORKORDERLINEPREPARATION set QTYPREPARED = " + prepared
					+ (updateAlsoQtyFilled ? ", QTYFILLED = " + filled : "") + " where WORKORDERLINE_ID = ? and RECEIVEINSTOCKHISTORY_ID = ?");
			int col = 1;
			stmt.setInt(col++, quantity);
			// The filled placeholder exists only with updateAlsoQtyFilled, so the key indexes
			// shift by one. Both quantity placeholders take the same value.
			if (updateAlsoQtyFilled) {
				stmt.setInt(col++, quantity);
			}
			stmt.setLong(col++, workOrderLineID);
			stmt.setLong(col++, receiveInStockHistoryID);
			// The count of updated rows is not checked, so a missing pair changes nothing and
			// raises no error.
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
