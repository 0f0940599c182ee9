/*
 * Maps purchase request allocations (a purchase request tied to a stock reservation per grade,
 * with an allocated quantity) to and from the PURCHASEREQUESTALLOCATION table. create and store
 * both bind through bindFields, so the written column order matches the CREATE and STORE strings
 * in one place. loadInfo reads the LOAD select list back in the same order.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PurchaseRequestAllocation;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of purchase request allocation (table PURCHASEREQUESTALLOCATION).
 */
@Repository
public final class PDPurchaseRequestAllocation extends PersistenceDelegate<PurchaseRequestAllocation> implements IPDPurchaseRequestAllocation {

	public PDPurchaseRequestAllocation() {
		CREATE = "insert into PURCHASEREQUESTALLOCATION (PURCHASEREQUESTALLOCATION_ID, PURCHASEREQUEST_ID, QTYALLOCATED, STOCKRESERVATIONPERGRADE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update PURCHASEREQUESTALLOCATION set PURCHASEREQUEST_ID = ?, QTYALLOCATED = ?, STOCKRESERVATIONPERGRADE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEREQUESTALLOCATION_ID = ?";
		LOAD = "select PURCHASEREQUESTALLOCATION_ID, PURCHASEREQUEST_ID, QTYALLOCATED, STOCKRESERVATIONPERGRADE_ID, SYSTEMUSER_ID, TIMESTAMP from PURCHASEREQUESTALLOCATION where PURCHASEREQUESTALLOCATION_ID = ?";
		REMOVE = "delete from PURCHASEREQUESTALLOCATION where PURCHASEREQUESTALLOCATION_ID = ?";
	}

	/**
	 * Binds the five non-key columns from col on and returns the next index. create starts at 2
	 * after the key; store starts at 1 and binds the key at the returned 6. TIMESTAMP is always
	 * the current time, not the object's, and the object is not updated with it.
	 */
	private int bindFields(PreparedStatement stmt, int col, PurchaseRequestAllocation obj, long sysUserID) throws SQLException {
		if (obj.getPurchaseRequest() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPurchaseRequest().getID());
		}
		stmt.setLong(col++, obj.getQtyAllocated());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PurchaseRequestAllocation obj, long sysUserID) throws Exception {
		// The new key is taken from getTableNextID and returned; the object is not given it here.
		long id = getTableNextID(conn, "PURCHASEREQUESTALLOCATION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PurchaseRequestAllocation obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// No updated row means the key doesn't exist; this becomes an SQLException with the
		// NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PurchaseRequestAllocation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key the object already has. getLong gives 0 for NULL, so each
			// reference is checked with wasNull right after reading; only a NULL, not a 0, yields
			// a null reference.
			int col = 2;
			long purchaseRequestID = rs.getLong(col++);
			obj.setPurchaseRequest(rs.wasNull() ? null : new PurchaseRequest(purchaseRequestID));
			obj.setQtyAllocated(rs.getLong(col++));
			long stockReservationPerGradeID = rs.getLong(col++);
			obj.setStockReservationPerGrade(rs.wasNull() ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
