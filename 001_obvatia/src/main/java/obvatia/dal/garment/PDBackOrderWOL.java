/*
 * Maps BackOrderWOL objects to rows of BACKORDERWOL, each linking a quantity to a stock
 * reservation per grade and a work order line. The constructor sets the insert, update, load and
 * delete statements. create, store and loadInfo bind or read columns in exactly that column order,
 * on statements the caller prepares. The query methods instead prepare their own statements on the
 * transaction's connection and close them before returning. getBackOrderWOL finds a row by work
 * order line and then fills it through loadInfo, while updateBOWOLQuantity changes a quantity in
 * place without loading the object.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.ArrayList;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrderLine;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.BackOrderWOL;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of back order wol (table BACKORDERWOL).
 */
@Repository
public final class PDBackOrderWOL extends PersistenceDelegate<BackOrderWOL> implements IPDBackOrderWOL {

	/**
	 * The placeholder order in these statements is the order that create, store and loadInfo bind
	 * and read, so adding a column means changing both the string and the matching method.
	 */
	public PDBackOrderWOL() {
		CREATE = "insert into BACKORDERWOL (BACKORDERWOL_ID, QUANTITY, STOCKRESERVATIONPERGRADE_ID, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update BACKORDERWOL set QUANTITY = ?, STOCKRESERVATIONPERGRADE_ID = ?, WORKORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BACKORDERWOL_ID = ?";
		LOAD = "select BACKORDERWOL_ID, QUANTITY, STOCKRESERVATIONPERGRADE_ID, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP from BACKORDERWOL where BACKORDERWOL_ID = ?";
		REMOVE = "delete from BACKORDERWOL where BACKORDERWOL_ID = ?";
	}

	/**
	 * Gets the key from getTableNextID before inserting and binds it first. SYSTEMUSER_ID is the
	 * caller's sysUserID and TIMESTAMP the current time, not values held by the object.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, BackOrderWOL obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "BACKORDERWOL");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setInt(col++, obj.getQuantity());
		// A missing reference is written as SQL null rather than skipped, so col still advances
		// and later columns keep their positions.
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		if (obj.getWorkOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLine().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	/**
	 * Binds the SET columns in order and the key last, for the where clause. Zero updated rows
	 * means no row has that key and ends in a NO_DATA_FOUND SQLException.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, BackOrderWOL obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setInt(col++, obj.getQuantity());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		if (obj.getWorkOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLine().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, BackOrderWOL obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 of LOAD is the key the object already holds, so reading starts at column 2.
			int col = 2;
			obj.setQuantity(rs.getInt(col++));
			long stockReservationPerGradeID = rs.getLong(col++);
			// Both SQL null and a stored 0 give a null reference; for example,
			// STOCKRESERVATIONPERGRADE_ID 0 loads as no reservation. Since store writes SQL null
			// for a null reference, loading and then storing such a row rewrites the 0 as null.
			obj.setStockReservationPerGrade((rs.wasNull() || stockReservationPerGradeID == 0) ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			long workOrderLineID = rs.getLong(col++);
			obj.setWorkOrderLine((rs.wasNull() || workOrderLineID == 0) ? null : new WorkOrderLine(workOrderLineID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The back order of the work order line, or null.
	 */
	@Override
	public BackOrderWOL getBackOrderWOL(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		BackOrderWOL obj = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only the key is read here. If several rows share the work order line, the first one
			// returned is used, and with no order by the database decides which that is.
			stmt = trans.getConnection().prepareStatement("select BACKORDERWOL_ID from BACKORDERWOL where WORKORDERLINE_ID = ?");
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				obj = new BackOrderWOL(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// loadInfo runs only after this result set and statement are closed, so the two queries
		// never hold cursors at once; with no row, no second query is made.
		if (obj != null) {
			loadInfo(trans, obj);
		}
		return obj;
	}

	/**
	 * Removes the back order of the work order line.
	 */
	@Override
	public void deleteBackOrderWOLForWOL(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Deletes every row of the work order line; none matching is not an error.
			stmt = trans.getConnection().prepareStatement("delete from BACKORDERWOL where WORKORDERLINE_ID = ?");
			stmt.setLong(1, workOrderLineID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The quantity on back orders of the replenishment work orders (origin 12) of the stock room
	 * for the reservation row.
	 */
	@Override
	public int getBOWOLReplenishmentQTY(Transaction trans, long stockReservationPerGradeID, long stockRoomID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// The join reaches the work order through the line. nvl turns a sum over no matching
			// rows into 0, and back orders of 4 and 6 on matching lines give 10.
			stmt = trans.getConnection().prepareStatement("select nvl(sum(BOL.QUANTITY), 0) from BACKORDERWOL BOL, WORKORDERLINE WOL, WORKORDER WO "
					+ "where BOL.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = WO.WORKORDER_ID and WO.ORIGIN = 12 "
					+ "and BOL.STOCKRESERVATIONPERGRADE_ID = ? and WO.PROCESSINGSTOCKROOM_ID = ?");
			stmt.setLong(1, stockReservationPerGradeID);
			stmt.setLong(2, stockRoomID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Adds the quantity (negative to lower it) to the back order.
	 */
	@Override
	public void updateBOWOLQuantity(Transaction trans, long backOrderWOLID, int quantity) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// nvl makes a null QUANTITY count as 0, so adding 5 gives 5, and adding -3 to 10 gives
			// 7. The update count is not checked, so an unknown key changes nothing and raises no
			// error.
			stmt = trans.getConnection().prepareStatement("update BACKORDERWOL set QUANTITY = nvl(QUANTITY, 0) + ? where BACKORDERWOL_ID = ?");
			stmt.setInt(1, quantity);
			stmt.setLong(2, backOrderWOLID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
