/*
 * Maps emblem reservation rows to and from WorkOrderLineEmblemReservation objects. The constructor
 * fills the insert, update, select and delete statements that the PersistenceDelegate base works
 * with, and create, store and loadInfo bind or read the columns in the same order as those
 * statements. The two query methods select by emblem ID on the Transaction's connection.
 * getCollectionForEmblemReservation first collects every matching ID and closes that result set,
 * and only then loads each object through the single-row load.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WorkOrderLineEmblemReservation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of work order line emblem reservation (table WORKORDERLINEEMBLEMRESERVATION).
 */
@Repository
public final class PDWorkOrderLineEmblemReservation extends PersistenceDelegate<WorkOrderLineEmblemReservation> implements IPDWorkOrderLineEmblemReservation {

	public PDWorkOrderLineEmblemReservation() {
		// The placeholder order of each statement fixes the bind order in create, store and
		// loadInfo, so adding a column means changing the statement and those methods together.
		CREATE = "insert into WORKORDERLINEEMBLEMRESERVATION (WORKORDERLINEEMBLEMRESERVATION_ID, QUANTITY, STOCKRESERVATIONPERGRADE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update WORKORDERLINEEMBLEMRESERVATION set QUANTITY = ?, STOCKRESERVATIONPERGRADE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINEEMBLEMRESERVATION_ID = ?";
		LOAD = "select WORKORDERLINEEMBLEMRESERVATION_ID, QUANTITY, STOCKRESERVATIONPERGRADE_ID, SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEMRESERVATION_ID = ?";
		REMOVE = "delete from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEMRESERVATION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WorkOrderLineEmblemReservation obj, long sysUserID) throws Exception {
		// The new key comes from getTableNextID before any value is bound and is returned to the
		// caller. This method does not set it on the object.
		long id = getTableNextID(conn, "WORKORDERLINEEMBLEMRESERVATION");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setInt(col++, obj.getQuantity());
		// With no reservation row the foreign key is written as SQL NULL instead of dereferencing
		// a missing object.
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WorkOrderLineEmblemReservation obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setInt(col++, obj.getQuantity());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no row has this ID. That case is reported as a SQLException
		// carrying NO_DATA_FOUND instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WorkOrderLineEmblemReservation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the ID the object already holds.
			int col = 2;
			obj.setQuantity(rs.getInt(col++));
			long stockReservationPerGradeID = rs.getLong(col++);
			// A NULL column reads as 0 with wasNull true. Both NULL and a stored 0 load as no
			// reservation row, so an ID of 0 never comes back as an object.
			obj.setStockReservationPerGrade((rs.wasNull() || stockReservationPerGradeID == 0) ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The quantity reserved for the work order line emblem.
	 */
	@Override
	public int getQuantityReserved(Transaction trans, long workOrderLineEmblemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// nvl turns the NULL of a sum over no rows into 0, so an emblem without reservations
			// yields 0. Rows of 3 and 4 give 7.
			stmt = trans.getConnection().prepareStatement("select nvl(sum(QUANTITY), 0) from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID = ?");
			stmt.setLong(1, workOrderLineEmblemID);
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
	 * The reservations of the work order line emblem.
	 */
	@Override
	public ArrayList getCollectionForEmblemReservation(Transaction trans, long workOrderLineEmblemID) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select WORKORDERLINEEMBLEMRESERVATION_ID from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID = ? order by WORKORDERLINEEMBLEMRESERVATION_ID");
			stmt.setLong(1, workOrderLineEmblemID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The IDs are gathered first and the statement closed before loading, so each loadInfo
		// runs its own query with no second cursor open. The list keeps the ID order of the query.
		ArrayList result = new ArrayList(ids.size());
		for (Long id : ids) {
			WorkOrderLineEmblemReservation obj = new WorkOrderLineEmblemReservation(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}
}
