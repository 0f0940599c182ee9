package obvatia.dal.garment;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.StockRoom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of pick list (table PICKLIST).
 */
@Repository
public final class PDPickList extends PersistenceDelegate<PickList> implements IPDPickList {

	public PDPickList() {
		CREATE = "insert into PICKLIST (PICKLIST_ID, MOBILEDEVICE_ID, ORIGIN, PICKLISTTYPE, PICKLISTNUMBER, PROCESSINGSTOCKROOM_ID, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PICKLIST set MOBILEDEVICE_ID = ?, ORIGIN = ?, PICKLISTTYPE = ?, PICKLISTNUMBER = ?, PROCESSINGSTOCKROOM_ID = ?, STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLIST_ID = ?";
		LOAD = "select PICKLIST_ID, MOBILEDEVICE_ID, ORIGIN, PICKLISTTYPE, PICKLISTNUMBER, PROCESSINGSTOCKROOM_ID, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP from PICKLIST where PICKLIST_ID = ?";
		REMOVE = "delete from PICKLIST where PICKLIST_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PickList obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "PICKLIST");
		int col = 1;
		stmt.setLong(col++, id);
		if (obj.getMobileDevice() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getMobileDevice().getID());
		}
		stmt.setInt(col++, obj.getOrigin());
		stmt.setInt(col++, obj.getPickListType());
		stmt.setLong(col++, obj.getPicklistNumber());
		if (obj.getProcessingStockroom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProcessingStockroom().getID());
		}
		if (obj.getStatus() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatus().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PickList obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getMobileDevice() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getMobileDevice().getID());
		}
		stmt.setInt(col++, obj.getOrigin());
		stmt.setInt(col++, obj.getPickListType());
		stmt.setLong(col++, obj.getPicklistNumber());
		if (obj.getProcessingStockroom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProcessingStockroom().getID());
		}
		if (obj.getStatus() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatus().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PickList obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long mobileDeviceID = rs.getLong(col++);
			obj.setMobileDevice((rs.wasNull() || mobileDeviceID == 0) ? null : new MobileDevice(mobileDeviceID));
			obj.setOrigin(rs.getInt(col++));
			obj.setPickListType(rs.getInt(col++));
			obj.setPicklistNumber(rs.getLong(col++));
			long processingStockroomID = rs.getLong(col++);
			obj.setProcessingStockroom((rs.wasNull() || processingStockroomID == 0) ? null : new StockRoom(processingStockroomID));
			long statusID = rs.getLong(col++);
			obj.setStatus((rs.wasNull() || statusID == 0) ? null : new Status(statusID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
