package obvatia.dal.garment;

import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.StockRoomLocation;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of pick list line location (table PICKLISTLINELOCATION).
 */
@Repository
public final class PDPickListLineLocation extends PersistenceDelegate<PickListLineLocation> implements IPDPickListLineLocation {

	public PDPickListLineLocation() {
		CREATE = "insert into PICKLISTLINELOCATION (PICKLISTLINELOCATION_ID, PICKLISTLINE_ID, QTYPICKED, QTYTOPICK, STOCKROOMLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PICKLISTLINELOCATION set PICKLISTLINE_ID = ?, QTYPICKED = ?, QTYTOPICK = ?, STOCKROOMLOCATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINELOCATION_ID = ?";
		LOAD = "select PICKLISTLINELOCATION_ID, PICKLISTLINE_ID, QTYPICKED, QTYTOPICK, STOCKROOMLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP from PICKLISTLINELOCATION where PICKLISTLINELOCATION_ID = ?";
		REMOVE = "delete from PICKLISTLINELOCATION where PICKLISTLINELOCATION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PickListLineLocation obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "PICKLISTLINELOCATION");
		int col = 1;
		stmt.setLong(col++, id);
		if (obj.getPickListLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickListLine().getID());
		}
		stmt.setInt(col++, obj.getQtyPicked());
		stmt.setInt(col++, obj.getQtyToPick());
		if (obj.getStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoomLocation().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PickListLineLocation obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getPickListLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickListLine().getID());
		}
		stmt.setInt(col++, obj.getQtyPicked());
		stmt.setInt(col++, obj.getQtyToPick());
		if (obj.getStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoomLocation().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PickListLineLocation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long pickListLineID = rs.getLong(col++);
			obj.setPickListLine((rs.wasNull() || pickListLineID == 0) ? null : new PickListLine(pickListLineID));
			obj.setQtyPicked(rs.getInt(col++));
			obj.setQtyToPick(rs.getInt(col++));
			long stockRoomLocationID = rs.getLong(col++);
			obj.setStockRoomLocation((rs.wasNull() || stockRoomLocationID == 0) ? null : new StockRoomLocation(stockRoomLocationID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
