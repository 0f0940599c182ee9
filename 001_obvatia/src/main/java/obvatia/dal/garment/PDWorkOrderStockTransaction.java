/*
 * Reads and writes work order stock transaction rows through the SQL strings set up in the
 * constructor. The prepared statements arrive from the caller. create and store both bind their
 * columns through bindFields, while loadInfo reads the same columns back in the same order. create
 * binds the new ID in front of the fields; store binds the ID after them, as the where value.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of work order stock transaction (table WORKORDERSTOCKTRANSACTION).
 */
@Repository
public final class PDWorkOrderStockTransaction extends PersistenceDelegate<WorkOrderStockTransaction> implements IPDWorkOrderStockTransaction {

	/**
	 * The column order in these strings is what bindFields and loadInfo count on; a column moved
	 * here must be moved in both.
	 */
	public PDWorkOrderStockTransaction() {
		CREATE = "insert into WORKORDERSTOCKTRANSACTION (WORKORDERSTOCKTRANSACTION_ID, QUANTITY, STOCKTRANSACTION_ID, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update WORKORDERSTOCKTRANSACTION set QUANTITY = ?, STOCKTRANSACTION_ID = ?, WORKORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERSTOCKTRANSACTION_ID = ?";
		LOAD = "select WORKORDERSTOCKTRANSACTION_ID, QUANTITY, STOCKTRANSACTION_ID, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP from WORKORDERSTOCKTRANSACTION where WORKORDERSTOCKTRANSACTION_ID = ?";
		REMOVE = "delete from WORKORDERSTOCKTRANSACTION where WORKORDERSTOCKTRANSACTION_ID = ?";
	}

	/**
	 * Binds quantity, stock transaction ID, work order line ID, user and the current time from col
	 * on, and returns the next free index. Bound from 2 it fills 2 to 6 and returns 7; bound from
	 * 1 it returns 6, where store puts the ID.
	 */
	private int bindFields(PreparedStatement stmt, int col, WorkOrderStockTransaction obj, long sysUserID) throws SQLException {
		stmt.setInt(col++, obj.getQuantity());
		// A missing reference is written as SQL NULL, which loadInfo turns back into a null
		// reference.
		if (obj.getStockTransaction() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockTransaction().getID());
		}
		if (obj.getWorkOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLine().getID());
		}
		stmt.setLong(col++, sysUserID);
		// The row gets the time of this call, not the timestamp the object holds.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WorkOrderStockTransaction obj, long sysUserID) throws Exception {
		// The ID is taken before the insert and only returned; obj is not given it here.
		long id = getTableNextID(conn, "WORKORDERSTOCKTRANSACTION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WorkOrderStockTransaction obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// No updated row means the ID no longer exists, reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WorkOrderStockTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the ID that obj already holds.
			int col = 2;
			obj.setQuantity(rs.getInt(col++));
			long stockTransactionID = rs.getLong(col++);
			// getLong gives 0 for NULL, so wasNull is what tells an empty column from ID 0; a
			// reference holds only its ID.
			obj.setStockTransaction(rs.wasNull() ? null : new StockTransaction(stockTransactionID));
			long workOrderLineID = rs.getLong(col++);
			obj.setWorkOrderLine(rs.wasNull() ? null : new WorkOrderLine(workOrderLineID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			// Only the result set is closed; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}
}
