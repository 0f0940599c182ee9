package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.POLineConfirmation;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of poline confirmation (table POLINECONFIRMATION).
 */
@Repository
public final class PDPOLineConfirmation extends PersistenceDelegate<POLineConfirmation> implements IPDPOLineConfirmation {

	public PDPOLineConfirmation() {
		CREATE = "insert into POLINECONFIRMATION (POLINECONFIRMATION_ID, QUANTITYCONFIRMED, CONFIRMATIONTIMESTAMP, CONFIRMATIONUSER_ID, CONFIRMEDDELIVERYDATE, ORIGIN, PURCHASEORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update POLINECONFIRMATION set QUANTITYCONFIRMED = ?, CONFIRMATIONTIMESTAMP = ?, CONFIRMATIONUSER_ID = ?, CONFIRMEDDELIVERYDATE = ?, ORIGIN = ?, PURCHASEORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where POLINECONFIRMATION_ID = ?";
		LOAD = "select POLINECONFIRMATION_ID, QUANTITYCONFIRMED, CONFIRMATIONTIMESTAMP, CONFIRMATIONUSER_ID, CONFIRMEDDELIVERYDATE, ORIGIN, PURCHASEORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP from POLINECONFIRMATION where POLINECONFIRMATION_ID = ?";
		REMOVE = "delete from POLINECONFIRMATION where POLINECONFIRMATION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, POLineConfirmation obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "POLINECONFIRMATION");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setInt(col++, obj.getQuantityConfirmed());
		stmt.setDate(col++, obj.getConfirmationTimestamp());
		stmt.setLong(col++, obj.getConfirmationUserID());
		stmt.setDate(col++, obj.getConfirmedDeliveryDate());
		stmt.setInt(col++, obj.getOrigin());
		if (obj.getPurchaseOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPurchaseOrderLine().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, POLineConfirmation obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setInt(col++, obj.getQuantityConfirmed());
		stmt.setDate(col++, obj.getConfirmationTimestamp());
		stmt.setLong(col++, obj.getConfirmationUserID());
		stmt.setDate(col++, obj.getConfirmedDeliveryDate());
		stmt.setInt(col++, obj.getOrigin());
		if (obj.getPurchaseOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPurchaseOrderLine().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, POLineConfirmation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setQuantityConfirmed(rs.getInt(col++));
			obj.setConfirmationTimestamp(rs.getDate(col++));
			obj.setConfirmationUserID(rs.getLong(col++));
			obj.setConfirmedDeliveryDate(rs.getDate(col++));
			obj.setOrigin(rs.getInt(col++));
			long purchaseOrderLineID = rs.getLong(col++);
			obj.setPurchaseOrderLine(rs.wasNull() ? null : new PurchaseOrderLine(purchaseOrderLineID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
