/*
 * Maps each link between a back order execution of a work order line and a purchase requisition to
 * one row of BACKORDERREQUISITIONWOL, using the same CREATE, STORE and LOAD statement scheme as
 * the other back order link delegates. bindFields supplies the non-key columns to both the insert
 * and the update, and loadInfo rebuilds the two references holding only their IDs.
 * existsBackOrderRequisitionWOLForWorkOrderLine counts links reachable from a work order line
 * through its back order and executions. createBackOrderRequisitionWOLForPReqExecutionList turns a
 * comma-separated list of execution IDs into one link per ID through the inherited create(trans,
 * ...) path.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.BackOrderExecutionWOL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.BackOrderRequisitionWOL;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of back order requisition wol (table BACKORDERREQUISITIONWOL).
 */
@Repository
public final class PDBackOrderRequisitionWOL extends PersistenceDelegate<BackOrderRequisitionWOL> implements IPDBackOrderRequisitionWOL {

	/**
	 * The column order in these strings fixes the parameter positions used by bindFields, create,
	 * store and loadInfo below.
	 */
	public PDBackOrderRequisitionWOL() {
		CREATE = "insert into BACKORDERREQUISITIONWOL (BACKORDERREQUISITIONWOL_ID, BACKORDEREXECUTIONWOL_ID, PURCHASEREQUISITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update BACKORDERREQUISITIONWOL set BACKORDEREXECUTIONWOL_ID = ?, PURCHASEREQUISITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BACKORDERREQUISITIONWOL_ID = ?";
		LOAD = "select BACKORDERREQUISITIONWOL_ID, BACKORDEREXECUTIONWOL_ID, PURCHASEREQUISITION_ID, SYSTEMUSER_ID, TIMESTAMP from BACKORDERREQUISITIONWOL where BACKORDERREQUISITIONWOL_ID = ?";
		REMOVE = "delete from BACKORDERREQUISITIONWOL where BACKORDERREQUISITIONWOL_ID = ?";
	}

	/**
	 * Binds execution, requisition, user and current time in the order shared by INSERT (from 2)
	 * and UPDATE (from 1); starting at 1 it returns 5, the position of the WHERE key in STORE.
	 * Null references become NUMERIC NULLs.
	 */
	private int bindFields(PreparedStatement stmt, int col, BackOrderRequisitionWOL obj, long sysUserID) throws SQLException {
		if (obj.getBackOrderExecutionWOL() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBackOrderExecutionWOL().getID());
		}
		if (obj.getPurchaseRequisition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPurchaseRequisition().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, BackOrderRequisitionWOL obj, long sysUserID) throws Exception {
		// The new key fills position 1 and the fields follow from 2; the key is returned, not set
		// on obj here.
		long id = getTableNextID(conn, "BACKORDERREQUISITIONWOL");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, BackOrderRequisitionWOL obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// No updated row means the ID does not exist, signalled as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, BackOrderRequisitionWOL obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key already held by obj, so reading starts at column 2; wasNull
			// separates a NULL reference from ID 0.
			int col = 2;
			long backOrderExecutionWOLID = rs.getLong(col++);
			obj.setBackOrderExecutionWOL(rs.wasNull() ? null : new BackOrderExecutionWOL(backOrderExecutionWOLID));
			long purchaseRequisitionID = rs.getLong(col++);
			obj.setPurchaseRequisition(rs.wasNull() ? null : new PurchaseRequisition(purchaseRequisitionID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Whether a back order execution of the work order line is linked to a purchase requisition.
	 */
	@Override
	public boolean existsBackOrderRequisitionWOLForWorkOrderLine(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// count(*) always yields exactly one row, so the result is true when at least one link
			// exists for the line.
			stmt = trans.getConnection().prepareStatement("select count(*) from BACKORDERREQUISITIONWOL brq, BACKORDEREXECUTIONWOL boe, BACKORDERWOL bo where brq.BACKORDEREXECUTIONWOL_ID = boe.BACKORDEREXECUTIONWOL_ID "
					+ "and boe.BACKORDERWOL_ID = bo.BACKORDERWOL_ID and bo.WORKORDERLINE_ID = ?");
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1) > 0;
			}
		} catch (Exception ex) {
			// Errors go to the shared handler; if it returns, false is reported.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Links each back order execution of the comma separated list to the new purchase requisition.
	 */
	@Override
	public void createBackOrderRequisitionWOLForPReqExecutionList(Transaction trans, long purchaseRequisitionID, String backOrderExecutionIDs) throws ServerArchipelException {
		// A null or blank list is a no-op, so callers with nothing to link need no check of their
		// own.
		if (backOrderExecutionIDs == null || backOrderExecutionIDs.trim().length() == 0) {
			return;
		}
		// Blank entries are skipped, so "12, ,15" creates two links, for 12 and 15. A non-numeric
		// entry makes Long.parseLong throw NumberFormatException, and links already created for
		// earlier entries are not undone in this method.
		for (String id : backOrderExecutionIDs.split(",")) {
			if (id.trim().length() == 0) {
				continue;
			}
			BackOrderRequisitionWOL link = new BackOrderRequisitionWOL();
			link.setBackOrderExecutionWOL(new BackOrderExecutionWOL(Long.parseLong(id.trim())));
			link.setPurchaseRequisition(new PurchaseRequisition(purchaseRequisitionID));
			// Each ID is written through a separate call to the inherited create(trans, ...)
			// overload, rather than by a single batched statement.
			create(trans, link);
		}
	}
}
