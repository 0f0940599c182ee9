package obvatia.dal.garment;

import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.StockRoom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of stock room location (table STOCKROOMLOCATION).
 */
@Repository
public final class PDStockRoomLocation extends PersistenceDelegate<StockRoomLocation> implements IPDStockRoomLocation {

	public PDStockRoomLocation() {
		CREATE = "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, AREACODE, LOCATIONCODE, LOCATIONTYPE_ID, ROWCODE, STOCKROOM_ID, NOOFITEMSSTOCKED, OVERFLOWLOCATION, STANDARDCHECKINLOCATION, STANDARDPREWASHLOCATION, STANDARDWMSOVERFLOWLOCATION, VOLUME, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKROOMLOCATION set AREACODE = ?, LOCATIONCODE = ?, LOCATIONTYPE_ID = ?, ROWCODE = ?, STOCKROOM_ID = ?, NOOFITEMSSTOCKED = ?, OVERFLOWLOCATION = ?, STANDARDCHECKINLOCATION = ?, STANDARDPREWASHLOCATION = ?, STANDARDWMSOVERFLOWLOCATION = ?, VOLUME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKROOMLOCATION_ID = ?";
		LOAD = "select STOCKROOMLOCATION_ID, AREACODE, LOCATIONCODE, LOCATIONTYPE_ID, ROWCODE, STOCKROOM_ID, NOOFITEMSSTOCKED, OVERFLOWLOCATION, STANDARDCHECKINLOCATION, STANDARDPREWASHLOCATION, STANDARDWMSOVERFLOWLOCATION, VOLUME, SYSTEMUSER_ID, TIMESTAMP from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?";
		REMOVE = "delete from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockRoomLocation obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "STOCKROOMLOCATION");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getAreaCode());
		stmt.setString(col++, obj.getLocationCode());
		if (obj.getLocationType() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getLocationType().getID());
		}
		stmt.setString(col++, obj.getRowCode());
		if (obj.getStockRoom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoom().getID());
		}
		stmt.setLong(col++, obj.getNoOfItemsStocked());
		stmt.setString(col++, obj.isOverflowLocation() ? "Y" : "N");
		stmt.setString(col++, obj.isStandardCheckinLocation() ? "Y" : "N");
		stmt.setString(col++, obj.isStandardPrewashLocation() ? "Y" : "N");
		stmt.setString(col++, obj.isStandardWMSOverflowLocation() ? "Y" : "N");
		stmt.setLong(col++, obj.getVolume());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockRoomLocation obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getAreaCode());
		stmt.setString(col++, obj.getLocationCode());
		if (obj.getLocationType() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getLocationType().getID());
		}
		stmt.setString(col++, obj.getRowCode());
		if (obj.getStockRoom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoom().getID());
		}
		stmt.setLong(col++, obj.getNoOfItemsStocked());
		stmt.setString(col++, obj.isOverflowLocation() ? "Y" : "N");
		stmt.setString(col++, obj.isStandardCheckinLocation() ? "Y" : "N");
		stmt.setString(col++, obj.isStandardPrewashLocation() ? "Y" : "N");
		stmt.setString(col++, obj.isStandardWMSOverflowLocation() ? "Y" : "N");
		stmt.setLong(col++, obj.getVolume());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockRoomLocation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setAreaCode(rs.getString(col++));
			obj.setLocationCode(rs.getString(col++));
			long locationTypeID = rs.getLong(col++);
			obj.setLocationType((rs.wasNull() || locationTypeID == 0) ? null : new LocationType(locationTypeID));
			obj.setRowCode(rs.getString(col++));
			long stockRoomID = rs.getLong(col++);
			obj.setStockRoom((rs.wasNull() || stockRoomID == 0) ? null : new StockRoom(stockRoomID));
			obj.setNoOfItemsStocked(rs.getLong(col++));
			obj.setOverflowLocation("Y".equals(rs.getString(col++)));
			obj.setStandardCheckinLocation("Y".equals(rs.getString(col++)));
			obj.setStandardPrewashLocation("Y".equals(rs.getString(col++)));
			obj.setStandardWMSOverflowLocation("Y".equals(rs.getString(col++)));
			obj.setVolume(rs.getLong(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
