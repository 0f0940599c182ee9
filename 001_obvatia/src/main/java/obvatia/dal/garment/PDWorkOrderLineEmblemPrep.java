/*
 * Keeps, per receipt and work order line emblem, how many received items were prepared for that
 * emblem. It also answers whether such a preparation exists and how much of a receipt was prepared
 * in total. Unlike the sibling tables, the key is not taken from getTableNextID: create writes the
 * receipt ID the object already holds. TABLENAME and TABLENAME_ID name this table and its receipt
 * key column.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineEmblemPrep;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of the preparation of work order line emblems from received items (table
 * WORKORDERLINEEMBLEMPREP). A row belongs to one receipt (receive in stock history line) and one
 * work order line emblem; the object's ID is the ID of the receipt.
 */
@Repository
public final class PDWorkOrderLineEmblemPrep extends PersistenceDelegate<WorkOrderLineEmblemPrep> implements IPDWorkOrderLineEmblemPrep {

	public PDWorkOrderLineEmblemPrep() {
		CREATE = "insert into WORKORDERLINEEMBLEMPREP (RECEIVEINSTOCKHISTORY_ID, WORKORDERLINEEMBLEM_ID, QTYPREPARED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update WORKORDERLINEEMBLEMPREP set QTYPREPARED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RECEIVEINSTOCKHISTORY_ID = ? and WORKORDERLINEEMBLEM_ID = ?";
		LOAD = "select RECEIVEINSTOCKHISTORY_ID, WORKORDERLINEEMBLEM_ID, QTYPREPARED, SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINEEMBLEMPREP where RECEIVEINSTOCKHISTORY_ID = ?";
		REMOVE = "delete from WORKORDERLINEEMBLEMPREP where RECEIVEINSTOCKHISTORY_ID = ?";
		TABLENAME = "WORKORDERLINEEMBLEMPREP";
		TABLENAME_ID = "RECEIVEINSTOCKHISTORY_ID";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WorkOrderLineEmblemPrep obj, long sysUserID) throws Exception {
		int col = 1;
		// The object's ID must already be the receipt ID, and its work order line emblem must be
		// set, because that emblem's ID is read without a null check. The returned key is that
		// same receipt ID.
		stmt.setLong(col++, obj.getID());
		stmt.setLong(col++, obj.getWorkOrderLineEmblem().getID());
		stmt.setInt(col++, obj.getQtyPrepared());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WorkOrderLineEmblemPrep obj, long sysUserID) throws Exception {
		int col = 1;
		// Only the quantity, the user and the timestamp change. The receipt and emblem keys fill
		// the two where placeholders at positions 4 and 5.
		stmt.setInt(col++, obj.getQtyPrepared());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		stmt.setLong(col++, obj.getWorkOrderLineEmblem().getID());
		// No row for the receipt and emblem pair is reported with NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WorkOrderLineEmblemPrep obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// The query filters by receipt only, and the first row it returns is read. The emblem
			// is set as a bare object holding just its ID.
			obj.setWorkOrderLineEmblem(new WorkOrderLineEmblem(rs.getLong(2)));
			obj.setQtyPrepared(rs.getInt(3));
			obj.setSystemUserID(rs.getLong(4));
			obj.setTimestamp(rs.getTimestamp(5));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Whether items of the receipt were prepared for the work order line emblem.
	 */
	@Override
	public boolean existsWorkOrderLineEmblemPrep(Transaction trans, long workOrderLineEmblemID, long receiveInStockHistoryID) throws ServerArchipelException {
		boolean result = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// count(*) returns one row even when nothing matches, so the result is false rather
			// than missing.
			stmt = trans.getConnection().prepareStatement("select count(*) from WORKORDERLINEEMBLEMPREP where WORKORDERLINEEMBLEM_ID = ? and RECEIVEINSTOCKHISTORY_ID = ?");
			stmt.setLong(1, workOrderLineEmblemID);
			stmt.setLong(2, receiveInStockHistoryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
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
	 * The quantity of the receipt prepared for work order line emblems.
	 */
	@Override
	public int getQuantityPrepared(Transaction trans, long receiveInStockHistoryID) throws ServerArchipelException {
		int result = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Sums over every emblem of the receipt, and nvl gives 0 when the receipt has none.
			// Example: 2 and 5 prepared for two emblems give 7.
			stmt = trans.getConnection().prepareStatement("select nvl(sum(QTYPREPARED), 0) from WORKORDERLINEEMBLEMPREP where RECEIVEINSTOCKHISTORY_ID = ?");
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
	 * Adds the quantity to the preparation of the emblem from the receipt (or sets it, when add is
	 * not set).
	 */
	@Override
	public void updateQtyPrepared(Transaction trans, long workOrderLineEmblemID, long receiveInStockHistoryID, int quantity, boolean add)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// With add, the quantity is added to the stored one, a null stored quantity counting
			// as 0: 4 plus 3 gives 7. Without add, the stored value becomes the quantity itself, 3
			// in that example. The parameter indexes are the same in both forms.
			stmt = trans.getConnection().prepareStatement("update WORKORDERLINEEMBLEMPREP set QTYPREPARED = "
					+ (add ? "nvl(QTYPREPARED, 0) + ?" : "?") + " where WORKORDERLINEEMBLEM_ID = ? and RECEIVEINSTOCKHISTORY_ID = ?");
			stmt.setInt(1, quantity);
			stmt.setLong(2, workOrderLineEmblemID);
			stmt.setLong(3, receiveInStockHistoryID);
			// The updated row count is not checked. When no row exists for the pair, nothing
			// changes and no error is raised.
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
