/*
 * Persists reservations that tie a work order line to a stock reservation row for one stock type,
 * numbered by a sequence within each work order line. The constructor's statements serve create,
 * store and loadInfo. The other methods run their own queries on the Transaction's connection:
 * they delete by the four-part natural key, sum reserved quantities, find the next sequence
 * number, test existence and load the latest matching reservation. getDBColumnByProperty supplies
 * the column expressions for SelectionCriteria properties, including subqueries that reach the
 * product and size of the reserved stock.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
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
		// Values are bound in placeholder order: quantity, sequence number, reservation row, stock
		// type and work order line, then user and timestamp.
		CREATE = "insert into WORKORDERLINERESERVATION (WORKORDERLINERESERVATION_ID, QUANTITY, SEQUENCENUMBER, STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WORKORDERLINERESERVATION set QUANTITY = ?, SEQUENCENUMBER = ?, STOCKRESERVATIONPERGRADE_ID = ?, STOCKTYPE = ?, WORKORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINERESERVATION_ID = ?";
		LOAD = "select WORKORDERLINERESERVATION_ID, QUANTITY, SEQUENCENUMBER, STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINERESERVATION where WORKORDERLINERESERVATION_ID = ?";
		REMOVE = "delete from WORKORDERLINERESERVATION where WORKORDERLINERESERVATION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WorkOrderLineReservation obj, long sysUserID) throws Exception {
		// A new key is drawn before binding and returned to the caller. Unlike the emblem table,
		// the quantity is bound as a long.
		long id = getTableNextID(conn, "WORKORDERLINERESERVATION");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setLong(col++, obj.getQuantity());
		stmt.setLong(col++, obj.getSequenceNumber());
		// A missing reservation row is written as SQL NULL.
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
		// The ID is bound last for the where clause, and zero updated rows is reported as
		// NO_DATA_FOUND.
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
			// Both NULL and a stored 0 load as no reservation row.
			obj.setStockReservationPerGrade((rs.wasNull() || stockReservationPerGradeID == 0) ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			obj.setStocktype(rs.getInt(col++));
			obj.setWorkOrderLineID(rs.getLong(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Deletes the reservation of the work order line for the stock type, stock reservation row and
	 * sequence number.
	 */
	@Override
	public void remove(Transaction trans, long workOrderLineID, int stockType, long stockReservationPerGradeID, long sequenceNumber) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// All four values must match. A row whose reservation row is NULL never equals a bound
			// value, so this method never removes it. Deleting nothing raises no error.
			stmt = trans.getConnection().prepareStatement("delete from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ? and STOCKTYPE = ? and STOCKRESERVATIONPERGRADE_ID = ? and SEQUENCENUMBER = ?");
			stmt.setLong(1, workOrderLineID);
			stmt.setInt(2, stockType);
			stmt.setLong(3, stockReservationPerGradeID);
			stmt.setLong(4, sequenceNumber);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The quantity reserved for the work order line.
	 */
	@Override
	public int getQuantityReservedPerWOL(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// nvl gives 0 when the line has no reservations. Reservations of 10 and 15 give 25.
			stmt = trans.getConnection().prepareStatement("select nvl(sum(QUANTITY), 0) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?");
			stmt.setLong(1, workOrderLineID);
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
	 * The next free sequence number of the work order line's reservations.
	 */
	@Override
	public short getLastFreeSequence(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		short result = 1;
		try {
			// The database computes the maximum plus one, so sequences 1, 2 and 5 give 6, and a
			// line with no reservations gives 1. Numbers freed below the maximum are not handed
			// out again.
			stmt = trans.getConnection().prepareStatement("select nvl(max(SEQUENCENUMBER), 0) + 1 from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?");
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getShort(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Whether a reservation matches the criteria.
	 */
	@Override
	public boolean existsWorkOrderlineReservation(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// Existence is decided by loading the whole matching collection through the inherited
		// getCollection, so the cost grows with the number of matches.
		ArrayList list = getCollection(trans, sc);
		return list != null && !list.isEmpty();
	}

	/**
	 * The quantity reserved on the reservation row, for the reservations that the criteria select
	 * (all when there are none).
	 */
	@Override
	public long getQtyReservedForSRPG(Transaction trans, long stockReservationPerGradeID, SelectionCriteria sc) throws ServerArchipelException {
		long result = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A null where fragment means the criteria add no condition. Otherwise their variables
			// bind from index 2, because index 1 holds the reservation row ID.
			String sqlWhere = getSQLWhere(sc);
			stmt = trans.getConnection().prepareStatement("select nvl(sum(QUANTITY), 0) from WORKORDERLINERESERVATION where STOCKRESERVATIONPERGRADE_ID = ?"
					+ ((sqlWhere != null) ? " and " + sqlWhere : ""));
			stmt.setLong(1, stockReservationPerGradeID);
			if (sqlWhere != null) {
				doBindVariables(2, stmt, sc);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Whether the work order line has a reservation of the stock type on the product in the given (alternative) size.
	 */
	@Override
	public boolean existsWorkOrderlineReservationForAlternativeSize(Transaction trans, long sizeDefinitionID, long productID, int stockType, long workOrderLineID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// Product and size live on the stock definition, which is reached from the reservation
			// through its reservation row. One matching row is enough for true.
			stmt = trans.getConnection().prepareStatement("select count(*) from WORKORDERLINERESERVATION wolr, STOCKRESERVATIONPERGRADE srpg, STOCKDEFINITIONPERITEM sdi "
					+ "where wolr.STOCKRESERVATIONPERGRADE_ID = srpg.STOCKRESERVATIONPERGRADE_ID and srpg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID "
					+ "and sdi.SIZEDEFINITION_ID = ? and sdi.PRODUCT_ID = ? and wolr.STOCKTYPE = ? and wolr.WORKORDERLINE_ID = ?");
			stmt.setLong(1, sizeDefinitionID);
			stmt.setLong(2, productID);
			stmt.setInt(3, stockType);
			stmt.setLong(4, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Loads the reservation of the work order line for the same stock reservation row and stock
	 * type (the latest one); a SQLException with NO_DATA_FOUND tells there is none yet.
	 */
	@Override
	public void loadInfoWithCheck(Transaction trans, WorkOrderLineReservation wolr) throws ServerArchipelException, SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			// The object's reservation row must be set, since its ID is read here. max returns one
			// row even when nothing matches, holding NULL, and wasNull turns that into -1 so the
			// missing case is told apart from a real ID. If IDs 40 and 52 match, 52 is loaded.
			stmt = trans.getConnection().prepareStatement("select max(WORKORDERLINERESERVATION_ID) from WORKORDERLINERESERVATION "
					+ "where WORKORDERLINE_ID = ? and STOCKRESERVATIONPERGRADE_ID = ? and STOCKTYPE = ?");
			stmt.setLong(1, wolr.getWorkOrderLineID());
			stmt.setLong(2, wolr.getStockReservationPerGrade().getID());
			stmt.setInt(3, wolr.getStocktype());
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
				if (rs.wasNull()) {
					id = -1;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// A failed lookup throws before setID, so the object keeps its old ID. A found ID is set
		// and the full row is loaded over the object's fields.
		if (id < 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		wolr.setID(id);
		loadInfo(trans, wolr);
	}

	/**
	 * The columns of the criteria the issue screens and managers select reservations by: the work order line, the
	 * stock type, and the product and size of the reserved stock (through its reservation row and stock definition).
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if ("workOrderLineID".equals(property)) {
			return "WORKORDERLINE_ID";
		}
		if ("stockType".equals(property)) {
			return "STOCKTYPE";
		}
		// Product and size are scalar subqueries correlated on the unaliased table name
		// WORKORDERLINERESERVATION. They only work in a statement that names the table that way,
		// as getQtyReservedForSRPG does.
		if ("productID".equals(property) || "sizeDefID".equals(property)) {
			return "(select SDI." + ("productID".equals(property) ? "PRODUCT_ID" : "SIZEDEFINITION_ID")
					+ " from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID"
					+ " and SRG.STOCKRESERVATIONPERGRADE_ID = WORKORDERLINERESERVATION.STOCKRESERVATIONPERGRADE_ID)";
		}
		// Any other property is resolved by the base class.
		return super.getDBColumnByProperty(property);
	}
}
