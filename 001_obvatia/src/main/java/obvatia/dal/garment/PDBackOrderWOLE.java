/*
 * Maps BackOrderWOLE objects to rows of BACKORDERWOLE, each linking a quantity to a stock
 * reservation per grade and a work order line emblem. create, store and loadInfo bind and read
 * columns in the order of the statements the constructor sets, on statements the caller prepares
 * and runs. getBackOrderWOLE finds a row by emblem and fills it through loadInfo.
 * deleteBackOrderWOLEmblemForWOLE removes by emblem with its own statement.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.BackOrderWOLE;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of back order wole (table BACKORDERWOLE).
 */
@Repository
public final class PDBackOrderWOLE extends PersistenceDelegate<BackOrderWOLE> implements IPDBackOrderWOLE {

	public PDBackOrderWOLE() {
		CREATE = "insert into BACKORDERWOLE (BACKORDERWOLE_ID, QUANTITY, STOCKRESERVATIONPERGRADE_ID, WORKORDERLINEEMBLEM_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update BACKORDERWOLE set QUANTITY = ?, STOCKRESERVATIONPERGRADE_ID = ?, WORKORDERLINEEMBLEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BACKORDERWOLE_ID = ?";
		LOAD = "select BACKORDERWOLE_ID, QUANTITY, STOCKRESERVATIONPERGRADE_ID, WORKORDERLINEEMBLEM_ID, SYSTEMUSER_ID, TIMESTAMP from BACKORDERWOLE where BACKORDERWOLE_ID = ?";
		REMOVE = "delete from BACKORDERWOLE where BACKORDERWOLE_ID = ?";
	}

	/**
	 * The key from getTableNextID is bound at column 1 and returned. The other five placeholders
	 * take the quantity, the two references, the caller's sysUserID and the current time.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, BackOrderWOLE obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "BACKORDERWOLE");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setInt(col++, obj.getQuantity());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		// A null emblem is bound as SQL null, so the system user and timestamp stay at columns 5
		// and 6.
		if (obj.getWorkOrderLineEmblem() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLineEmblem().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	/**
	 * The key goes last because it fills the where clause after the five SET columns. When no row
	 * is updated, a NO_DATA_FOUND SQLException is thrown.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, BackOrderWOLE obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setInt(col++, obj.getQuantity());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		if (obj.getWorkOrderLineEmblem() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLineEmblem().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, BackOrderWOLE obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 since column 1 is the key the object already holds.
			int col = 2;
			obj.setQuantity(rs.getInt(col++));
			long stockReservationPerGradeID = rs.getLong(col++);
			obj.setStockReservationPerGrade((rs.wasNull() || stockReservationPerGradeID == 0) ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			long workOrderLineEmblemID = rs.getLong(col++);
			// SQL null and an ID of 0 both leave the emblem null, so a row with
			// WORKORDERLINEEMBLEM_ID 0 loads with no emblem.
			obj.setWorkOrderLineEmblem((rs.wasNull() || workOrderLineEmblemID == 0) ? null : new WorkOrderLineEmblem(workOrderLineEmblemID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The back order of the work order line emblem, or null.
	 */
	@Override
	public BackOrderWOLE getBackOrderWOLE(Transaction trans, long workOrderLineEmblemID) throws ServerArchipelException {
		BackOrderWOLE obj = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// There is no order by, so if several rows share the emblem the database decides which
			// comes first, and only that one is returned.
			stmt = trans.getConnection().prepareStatement("select BACKORDERWOLE_ID from BACKORDERWOLE where WORKORDERLINEEMBLEM_ID = ?");
			stmt.setLong(1, workOrderLineEmblemID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				obj = new BackOrderWOLE(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The second query, through loadInfo, starts only after this result set and statement are
		// closed.
		if (obj != null) {
			loadInfo(trans, obj);
		}
		return obj;
	}

	/**
	 * Removes the back order of the work order line emblem.
	 */
	@Override
	public void deleteBackOrderWOLEmblemForWOLE(Transaction trans, long workOrderLineEmblemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// All rows of the emblem are deleted; finding none is not an error.
			stmt = trans.getConnection().prepareStatement("delete from BACKORDERWOLE where WORKORDERLINEEMBLEM_ID = ?");
			stmt.setLong(1, workOrderLineEmblemID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
