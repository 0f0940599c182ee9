/*
 * Records and checks links between back order executions of emblems and purchase requisitions in
 * BACKORDERREQUISITIONWOLE, handled as plain PersistentObject rows. Only LOAD and REMOVE are set,
 * so loadInfo restores nothing but the user and timestamp. New rows are inserted directly by
 * createBackOrderRequisitionWOLEForPReqExecutionList. existsBackOrderRequisitionWOLEForWOLE counts
 * links reachable from an emblem line through its back order and executions.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of back order requisition wole (table BACKORDERREQUISITIONWOLE): the links of the
 * back order executions of emblems to the purchase requisitions made for them.
 */
@Repository
public final class PDBackOrderRequisitionWOLE extends PersistenceDelegate<PersistentObject> implements IPDBackOrderRequisitionWOLE {

	public PDBackOrderRequisitionWOLE() {
		TABLENAME = "BACKORDERREQUISITIONWOLE";
		TABLENAME_ID = "BACKORDERREQUISITIONWOLE_ID";
		LOAD = "select BACKORDERREQUISITIONWOLE_ID, SYSTEMUSER_ID, TIMESTAMP from BACKORDERREQUISITIONWOLE where BACKORDERREQUISITIONWOLE_ID = ?";
		REMOVE = "delete from BACKORDERREQUISITIONWOLE where BACKORDERREQUISITIONWOLE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PersistentObject obj) throws Exception {
		ResultSet rs = null;
		try {
			// Columns 2 and 3 of LOAD hold the system user and the timestamp; column 1 is the key
			// obj already carries.
			rs = obvatia.dal.customer.StatementPDHelper.queryRow(stmt, obj.getID());
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Links each back order execution of the comma separated list to the new purchase requisition.
	 */
	@Override
	public void createBackOrderRequisitionWOLEForPReqExecutionList(Transaction trans, long purchaseRequisitionID, String backOrderExecutionIDs) throws ServerArchipelException {
		// A null or blank list inserts nothing and returns at once.
		if (backOrderExecutionIDs == null || backOrderExecutionIDs.trim().length() == 0) {
			return;
		}
		PreparedStatement stmt = null;
		try {
			Connection conn = trans.getConnection();
			// One INSERT is prepared once and reused for every ID; all five parameters are rebound
			// on each pass, so no value carries over from the previous row.
			stmt = conn.prepareStatement("insert into BACKORDERREQUISITIONWOLE (BACKORDERREQUISITIONWOLE_ID, BACKORDEREXECUTIONWOLE_ID, PURCHASEREQUISITION_ID, "
					+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
			for (String id : backOrderExecutionIDs.split(",")) {
				if (id.trim().length() == 0) {
					continue;
				}
				// Each row gets its own new key, and the user comes from the transaction rather
				// than from a caller argument.
				stmt.setLong(1, getTableNextID(conn, "BACKORDERREQUISITIONWOLE"));
				// Blank entries were skipped above; a non-numeric entry throws here, and the
				// exception goes to handleWriteException.
				stmt.setLong(2, Long.parseLong(id.trim()));
				stmt.setLong(3, purchaseRequisitionID);
				stmt.setLong(4, trans.getSysUserID());
				stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
			}
		} catch (Exception ex) {
			handleWriteException(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Whether a back order execution of the work order line emblem is linked to a purchase
	 * requisition.
	 */
	@Override
	public boolean existsBackOrderRequisitionWOLEForWOLE(Transaction trans, long workOrderLineEmblemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			stmt = trans.getConnection().prepareStatement("select count(*) from BACKORDERREQUISITIONWOLE brq, BACKORDEREXECUTIONWOLE boe, BACKORDERWOLE bo "
					+ "where brq.BACKORDEREXECUTIONWOLE_ID = boe.BACKORDEREXECUTIONWOLE_ID and boe.BACKORDERWOLE_ID = bo.BACKORDERWOLE_ID and bo.WORKORDERLINEEMBLEM_ID = ?");
			stmt.setLong(1, workOrderLineEmblemID);
			rs = stmt.executeQuery();
			// count(*) returns a single row, so true means at least one link exists for the emblem
			// line.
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
}
