package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.GarmentBatchScan;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of garment batch scan (table GARMENTBATCHSCAN).
 */
@Repository
public final class PDGarmentBatchScan extends PersistenceDelegate<GarmentBatchScan> implements IPDGarmentBatchScan {

	public PDGarmentBatchScan() {
		CREATE = "insert into GARMENTBATCHSCAN (GARMENTBATCHSCAN_ID, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update GARMENTBATCHSCAN set DELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTBATCHSCAN_ID = ?";
		LOAD = "select GARMENTBATCHSCAN_ID, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP from GARMENTBATCHSCAN where GARMENTBATCHSCAN_ID = ?";
		REMOVE = "delete from GARMENTBATCHSCAN where GARMENTBATCHSCAN_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GarmentBatchScan obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "GARMENTBATCHSCAN");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setDate(col++, obj.getDeliveryDate());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GarmentBatchScan obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setDate(col++, obj.getDeliveryDate());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GarmentBatchScan obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setDeliveryDate(rs.getDate(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
