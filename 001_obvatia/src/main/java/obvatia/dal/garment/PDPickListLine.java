package obvatia.dal.garment;

import obvatia.bl.garment.PickList;
import obvatia.bl.garment.StockReservationPerGrade;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PickListLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of pick list line (table PICKLISTLINE).
 */
@Repository
public final class PDPickListLine extends PersistenceDelegate<PickListLine> implements IPDPickListLine {

	public PDPickListLine() {
		CREATE = "insert into PICKLISTLINE (PICKLISTLINE_ID, PICKLIST_ID, QTYPICKED, QTYTOPICK, STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, CONFIRMEDCOMPLETELY, LINENUMBER, PICKWITHDIFF, QTYTRUCKDIFFERENCE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PICKLISTLINE set PICKLIST_ID = ?, QTYPICKED = ?, QTYTOPICK = ?, STOCKRESERVATIONPERGRADE_ID = ?, STOCKTYPE = ?, CONFIRMEDCOMPLETELY = ?, LINENUMBER = ?, PICKWITHDIFF = ?, QTYTRUCKDIFFERENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINE_ID = ?";
		LOAD = "select PICKLISTLINE_ID, PICKLIST_ID, QTYPICKED, QTYTOPICK, STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, CONFIRMEDCOMPLETELY, LINENUMBER, PICKWITHDIFF, QTYTRUCKDIFFERENCE, SYSTEMUSER_ID, TIMESTAMP from PICKLISTLINE where PICKLISTLINE_ID = ?";
		REMOVE = "delete from PICKLISTLINE where PICKLISTLINE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PickListLine obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "PICKLISTLINE");
		int col = 1;
		stmt.setLong(col++, id);
		if (obj.getPickList() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickList().getID());
		}
		stmt.setInt(col++, obj.getQtyPicked());
		stmt.setInt(col++, obj.getQtyToPick());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setInt(col++, obj.getStockType());
		stmt.setString(col++, obj.isConfirmedCompletely() ? "Y" : "N");
		stmt.setInt(col++, obj.getLineNumber());
		stmt.setString(col++, obj.isPickWithDiff() ? "Y" : "N");
		stmt.setInt(col++, obj.getQtyTruckDifference());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PickListLine obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getPickList() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickList().getID());
		}
		stmt.setInt(col++, obj.getQtyPicked());
		stmt.setInt(col++, obj.getQtyToPick());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setInt(col++, obj.getStockType());
		stmt.setString(col++, obj.isConfirmedCompletely() ? "Y" : "N");
		stmt.setInt(col++, obj.getLineNumber());
		stmt.setString(col++, obj.isPickWithDiff() ? "Y" : "N");
		stmt.setInt(col++, obj.getQtyTruckDifference());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PickListLine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long pickListID = rs.getLong(col++);
			obj.setPickList((rs.wasNull() || pickListID == 0) ? null : new PickList(pickListID));
			obj.setQtyPicked(rs.getInt(col++));
			obj.setQtyToPick(rs.getInt(col++));
			long stockReservationPerGradeID = rs.getLong(col++);
			obj.setStockReservationPerGrade((rs.wasNull() || stockReservationPerGradeID == 0) ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			obj.setStockType(rs.getInt(col++));
			obj.setConfirmedCompletely("Y".equals(rs.getString(col++)));
			obj.setLineNumber(rs.getInt(col++));
			obj.setPickWithDiff("Y".equals(rs.getString(col++)));
			obj.setQtyTruckDifference(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
