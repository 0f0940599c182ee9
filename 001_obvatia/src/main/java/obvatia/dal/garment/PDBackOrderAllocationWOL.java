/*
 * Maps allocation rows of work order line back orders to and from BackOrderAllocationWOL objects.
 * The constructor sets the four statements the inherited delegate runs, and create, store and
 * loadInfo bind and read their columns. The query methods return sums, next sequence numbers and
 * whole-order lists. Every ad hoc query goes through selectLong or loadAllOf on the caller's
 * Transaction connection, and failures are passed to ExceptionHandlerServer.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.util.ArrayList;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.BackOrderAllocationWOL;
import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of back order allocation wol (table BACKORDERALLOCATIONWOL).
 */
@Repository
public final class PDBackOrderAllocationWOL extends PersistenceDelegate<BackOrderAllocationWOL> implements IPDBackOrderAllocationWOL {

	/**
	 * The column order of CREATE, STORE and LOAD is the order the bind and read methods below rely
	 * on; changing one means changing the other.
	 */
	public PDBackOrderAllocationWOL() {
		CREATE = "insert into BACKORDERALLOCATIONWOL (BACKORDERALLOCATIONWOL_ID, QUANTITYALLOCATED, BACKORDEREXECUTIONWOL_ID, SEQUENCENUMBER, STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update BACKORDERALLOCATIONWOL set QUANTITYALLOCATED = ?, BACKORDEREXECUTIONWOL_ID = ?, SEQUENCENUMBER = ?, STOCKRESERVATIONPERGRADE_ID = ?, STOCKTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BACKORDERALLOCATIONWOL_ID = ?";
		LOAD = "select BACKORDERALLOCATIONWOL_ID, QUANTITYALLOCATED, BACKORDEREXECUTIONWOL_ID, SEQUENCENUMBER, STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, SYSTEMUSER_ID, TIMESTAMP from BACKORDERALLOCATIONWOL where BACKORDERALLOCATIONWOL_ID = ?";
		REMOVE = "delete from BACKORDERALLOCATIONWOL where BACKORDERALLOCATIONWOL_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, BackOrderAllocationWOL obj, long sysUserID) throws Exception {
		// The new key is drawn from the table's id source before any column is bound and is
		// returned; the object's own id is not set here.
		long id = getTableNextID(conn, "BACKORDERALLOCATIONWOL");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setInt(col++, obj.getQuantityAllocated());
		// A missing execution or reservation is written as NUMERIC null rather than failing on a
		// null reference.
		if (obj.getBackOrderExecutionWOL() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBackOrderExecutionWOL().getID());
		}
		stmt.setInt(col++, obj.getSequenceNumber());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setInt(col++, obj.getStockType());
		// The audit columns take the sysUserID argument and the current clock, never the object's
		// stored values.
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, BackOrderAllocationWOL obj, long sysUserID) throws Exception {
		// Binds the same seven data columns as create, then the key last for the WHERE
		// placeholder, eight placeholders in all.
		int col = 1;
		stmt.setInt(col++, obj.getQuantityAllocated());
		if (obj.getBackOrderExecutionWOL() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBackOrderExecutionWOL().getID());
		}
		stmt.setInt(col++, obj.getSequenceNumber());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setInt(col++, obj.getStockType());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// An update that touches no row reports NO_DATA_FOUND, so storing an object whose row is
		// gone fails instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, BackOrderAllocationWOL obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the key the object already carries.
			int col = 2;
			obj.setQuantityAllocated(rs.getInt(col++));
			long backOrderExecutionWOLID = rs.getLong(col++);
			// wasNull must be asked right after getLong, which returns 0 for null, so a null key
			// leaves the reference null instead of an object with id 0.
			obj.setBackOrderExecutionWOL(rs.wasNull() ? null : new BackOrderExecutionWOL(backOrderExecutionWOLID));
			obj.setSequenceNumber(rs.getInt(col++));
			long stockReservationPerGradeID = rs.getLong(col++);
			obj.setStockReservationPerGrade(rs.wasNull() ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			obj.setStockType(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Runs a one-value query with the key at placeholder 1 and, when second is not null, an int at
	 * placeholder 2. No row gives 0, and so does a failure if the handler returns.
	 */
	private long selectLong(Transaction trans, String sql, long id, Integer second) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			if (second != null) {
				stmt.setInt(2, second.intValue());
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
	 * The quantity of the reservation row allocated to back orders, of the stock type given.
	 */
	@Override
	public int getQtyAllocatedForBackOrderWOL(Transaction trans, long srgID, int stockType) throws ServerArchipelException {
		// nvl turns an empty sum into 0 rather than null; the long is narrowed to int.
		return (int) selectLong(trans, "select nvl(sum(QUANTITYALLOCATED), 0) from BACKORDERALLOCATIONWOL where STOCKRESERVATIONPERGRADE_ID = ? and STOCKTYPE = ?", srgID,
				Integer.valueOf(stockType));
	}

	/**
	 * The sequence number for the next allocation of the back order execution.
	 */
	@Override
	public int getNextBOAllocationSequence(Transaction trans, long backOrderExecutionID) throws ServerArchipelException {
		// With no allocations yet the result is 1. With sequence numbers 1, 2 and 4 present it is
		// 5, since only the maximum counts and gaps are not reused.
		return (int) selectLong(trans, "select nvl(max(SEQUENCENUMBER), 0) + 1 from BACKORDERALLOCATIONWOL where BACKORDEREXECUTIONWOL_ID = ?", backOrderExecutionID, null);
	}

	/**
	 * The allocations of the back orders of the lines of the work order.
	 */
	@Override
	public ArrayList getBOAllocationWOLForSDOrder(Transaction trans, long workOrderID) throws ServerArchipelException {
		// The keys come ordered by allocation id, so the list is in that order.
		return loadAllOf(trans, "select BOA.BACKORDERALLOCATIONWOL_ID from BACKORDERALLOCATIONWOL BOA, BACKORDEREXECUTIONWOL BOE, BACKORDERWOL BO, WORKORDERLINE WOL "
				+ "where BOA.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID and BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID "
				+ "and BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = ? order by BOA.BACKORDERALLOCATIONWOL_ID", workOrderID);
	}

	/**
	 * What is allocated to the back orders of the work order line: items without an ID code (one
	 * Long), or unique items without and with modifications (two Longs).
	 */
	@Override
	public ArrayList getAllocatedQuantityForWOL(Transaction trans, long workOrderLineID, boolean nonUnique) throws ServerArchipelException {
		// With nonUnique true the list holds one Long, the stock type 1 sum. Otherwise it holds
		// two Longs, the sums for stock types 2 and 3 in that order. Each sum is its own query and
		// is 0 when nothing is allocated.
		ArrayList result = new ArrayList();
		String sql = "select nvl(sum(BOA.QUANTITYALLOCATED), 0) from BACKORDERALLOCATIONWOL BOA, BACKORDEREXECUTIONWOL BOE, BACKORDERWOL BO "
				+ "where BOA.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID and BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID "
				+ "and BO.WORKORDERLINE_ID = ? and BOA.STOCKTYPE = ?";
		if (nonUnique) {
			result.add(Long.valueOf(selectLong(trans, sql, workOrderLineID, Integer.valueOf(1))));
		} else {
			result.add(Long.valueOf(selectLong(trans, sql, workOrderLineID, Integer.valueOf(2))));
			result.add(Long.valueOf(selectLong(trans, sql, workOrderLineID, Integer.valueOf(3))));
		}
		return result;
	}

	/**
	 * The objects whose keys the query selects for the key given, each loaded.
	 */
	private ArrayList loadAllOf(Transaction trans, String sql, long id) throws ServerArchipelException {
		// All keys are read before any object is loaded, so the loads do not run while this result
		// set is open; each key then costs one more load through loadInfo.
		ArrayList result = new ArrayList();
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
			for (Long key : ids) {
				BackOrderAllocationWOL obj = new BackOrderAllocationWOL(key.longValue());
				loadInfo(trans, obj);
				result.add(obj);
			}
		} catch (Exception ex) {
			// After a handled failure the objects loaded so far are returned.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
