package obvatia.dal.garment;

import obvatia.bl.garment.StockReservationPerGrade;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of work order line reservation (table WORKORDERLINERESERVATION).
 */
@Repository
public final class PDWorkOrderLineReservation extends PersistenceDelegate<WorkOrderLineReservation> implements IPDWorkOrderLineReservation {

	public PDWorkOrderLineReservation() {
		CREATE = "insert into WORKORDERLINERESERVATION (WORKORDERLINERESERVATION_ID, QUANTITY, SEQUENCENUMBER, STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, WORKORDERLINEID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WORKORDERLINERESERVATION set QUANTITY = ?, SEQUENCENUMBER = ?, STOCKRESERVATIONPERGRADE_ID = ?, STOCKTYPE = ?, WORKORDERLINEID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINERESERVATION_ID = ?";
		LOAD = "select WORKORDERLINERESERVATION_ID, QUANTITY, SEQUENCENUMBER, STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, WORKORDERLINEID, SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINERESERVATION where WORKORDERLINERESERVATION_ID = ?";
		REMOVE = "delete from WORKORDERLINERESERVATION where WORKORDERLINERESERVATION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WorkOrderLineReservation obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "WORKORDERLINERESERVATION");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setLong(col++, obj.getQuantity());
		stmt.setLong(col++, obj.getSequenceNumber());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setInt(col++, obj.getStocktype());
		stmt.setLong(col++, obj.getWorkOrderLineID());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WorkOrderLineReservation obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setLong(col++, obj.getQuantity());
		stmt.setLong(col++, obj.getSequenceNumber());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setInt(col++, obj.getStocktype());
		stmt.setLong(col++, obj.getWorkOrderLineID());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WorkOrderLineReservation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setQuantity(rs.getLong(col++));
			obj.setSequenceNumber(rs.getLong(col++));
			long stockReservationPerGradeID = rs.getLong(col++);
			obj.setStockReservationPerGrade((rs.wasNull() || stockReservationPerGradeID == 0) ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			obj.setStocktype(rs.getInt(col++));
			obj.setWorkOrderLineID(rs.getLong(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
