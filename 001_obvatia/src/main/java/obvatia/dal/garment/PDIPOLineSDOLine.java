/*
 * Stores link rows that join a work order, a work order line and a purchase order line in
 * IPOLINESDOLINE. The constructor sets the inherited SQL strings. create and store share
 * bindFields for the three references, the user and the timestamp. loadInfo rebuilds the
 * references as objects that hold only a key. createIPOLineSDOLine builds such a link from three
 * keys and hands it to the inherited create(trans, ...).
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.IPOLineSDOLine;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of IPOLineSDOLine (table IPOLINESDOLINE).
 */
@Repository
public final class PDIPOLineSDOLine extends PersistenceDelegate<IPOLineSDOLine> implements IPDIPOLineSDOLine {

	public PDIPOLineSDOLine() {
		CREATE = "insert into IPOLINESDOLINE (IPOLINESDOLINE_ID, WORKORDER_ID, WORKORDERLINE_ID, PURCHASEORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update IPOLINESDOLINE set WORKORDER_ID = ?, WORKORDERLINE_ID = ?, PURCHASEORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where IPOLINESDOLINE_ID = ?";
		LOAD = "select IPOLINESDOLINE_ID, WORKORDER_ID, WORKORDERLINE_ID, PURCHASEORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP from IPOLINESDOLINE where IPOLINESDOLINE_ID = ?";
		REMOVE = "delete from IPOLINESDOLINE where IPOLINESDOLINE_ID = ?";
	}

	/**
	 * A null reference is bound as SQL NULL of type NUMERIC, otherwise its key is bound. The
	 * method returns the next free index: from 2 (create) it fills 2–6; from 1 (store) it returns
	 * 6, where the key goes.
	 */
	private int bindFields(PreparedStatement stmt, int col, IPOLineSDOLine obj, long sysUserID) throws SQLException {
		if (obj.getWorkOrder() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrder().getID());
		}
		if (obj.getWorkOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLine().getID());
		}
		if (obj.getPurchaseOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPurchaseOrderLine().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, IPOLineSDOLine obj, long sysUserID) throws Exception {
		// The key is taken before the insert and bound first, which is why bindFields starts at 2.
		long id = getTableNextID(conn, "IPOLINESDOLINE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, IPOLineSDOLine obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// Zero rows updated means the key does not exist; this is reported with the NO_DATA_FOUND
		// code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, IPOLineSDOLine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key. Here only SQL NULL gives a null reference; a stored 0 becomes
			// an object with key 0.
			int col = 2;
			long workOrderID = rs.getLong(col++);
			obj.setWorkOrder(rs.wasNull() ? null : new WorkOrder(workOrderID));
			long workOrderLineID = rs.getLong(col++);
			obj.setWorkOrderLine(rs.wasNull() ? null : new WorkOrderLine(workOrderLineID));
			long purchaseOrderLineID = rs.getLong(col++);
			obj.setPurchaseOrderLine(rs.wasNull() ? null : new PurchaseOrderLine(purchaseOrderLineID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Links the line of the internal purchase order to the line of the stock delivery order;
	 * returns the key of the link.
	 */
	@Override
	public long createIPOLineSDOLine(Transaction trans, long workOrderID, long workOrderLineID, long purchaseOrderLineID) throws ServerArchipelException {
		// All three references are always set from the given keys, so this path never writes NULL
		// for them. The keys are not checked against their tables before the insert.
		IPOLineSDOLine link = new IPOLineSDOLine();
		link.setWorkOrder(new WorkOrder(workOrderID));
		link.setWorkOrderLine(new WorkOrderLine(workOrderLineID));
		link.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineID));
		return create(trans, link);
	}
}
