/*
 * Maps sterilization runs to the STERILIZATIONRUN table and answers the queries around them:
 * finding a run by cleanroom batch, sterilizer code, cart or scanned sterilizer, and updating
 * status, rejection, charge number, cool down and the recall print flag. create and store share
 * bind, which fixes the column order that COLUMNS and loadInfo must keep in step with. The lookups
 * first find an ID and hand it to loadRun, which treats an ID of zero or below as no run. The
 * single-value updates go through update, which binds an optional value, then the current time,
 * then the run ID.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.ors.Sterilizer;
import obvatia.bl.ors.UniqueORPackSterile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The sterilization runs (charges) of the sterilizers: the carts connected to a run and the packs
 * sterilized in it.
 */
@Repository
public class PDSterilizationRun extends PersistenceDelegate<SterilizationRun> implements IPDSterilizationRun {

	/** Status of a rejected run; charge type of a cleanroom charge. */
	private static final int STATUS_REJECTED = 5;
	/**
	 * Open status; findSterilizationRunCleanRoomChargeForSterilizer looks only for runs with this
	 * status.
	 */
	private static final int STATUS_OPEN = 0;
	/**
	 * Charge type that findSterilizationRunCleanRoomChargeForSterilizer looks for.
	 */
	private static final int CHARGETYPE_CLEANROOM = 1;

	/**
	 * The 23 data columns, in the order bind writes them and loadInfo reads them; adding or moving
	 * one means changing all three, and the parameter count in CREATE.
	 */
	private static final String COLUMNS = "STERILIZER_ID, EMPLOYEE_ID, TREATMENTTYPE_ID, CHARGENUMBER, PROGRAMSTARTTIME, PROGRAMENDTIME, EXPIRATIONDATE, F0CYCLE, STATUS, "
			+ "CHARGETYPE, CLEANROOMBATCH_ID, BUSINESSUNIT_ID, STERILIZATIONTIMESTAMP, CONFIRMATIONEMPLOYEE_ID, APPROVALEMPLOYEE_ID, REJECTEMPLOYEE_ID, "
			+ "REJECTREASONCODE_ID, REJECTTIMESTAMP, RECALLEMPLOYEE_ID, RECALLREASONCODE_ID, RECALLTIMESTAMP, RECALLREPORTPRINTED, STERILIZATIONDATE";

	public PDSterilizationRun() {
		// 26 parameters: the run ID, the 23 columns, then SYSTEMUSER_ID and TIMESTAMP.
		CREATE = "insert into STERILIZATIONRUN (STERILIZATIONRUN_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(26) + ")";
		LOAD = "select " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP from STERILIZATIONRUN where STERILIZATIONRUN_ID = ? ";
		// replace turns every comma into " = ?," so "A, B" becomes "A = ?, B"; the appended " = ?"
		// covers the last column. That gives 23 column parameters, then the system user, the
		// timestamp and the ID at 24, 25 and 26.
		STORE = "update STERILIZATIONRUN set " + COLUMNS.replace(",", " = ?,") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STERILIZATIONRUN_ID = ? ";
		REMOVE = "delete from STERILIZATIONRUN where STERILIZATIONRUN_ID = ? ";
		TABLENAME = "STERILIZATIONRUN";
		TABLENAME_ID = "STERILIZATIONRUN_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, SterilizationRun obj, long sysUserID) throws Exception {
		// The new ID is taken before binding and set on the object only after the insert ran, so a
		// failed insert leaves the object without an ID.
		long id = getTableNextID(con, "STERILIZATIONRUN");
		stmt.setLong(1, id);
		// bind fills parameters 2 to 24 and returns 25, where the system user goes; the timestamp
		// lands on 26.
		int idx = bind(stmt, 2, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, SterilizationRun obj, long sysUserID) throws Exception {
		// Here bind fills 1 to 23 and returns 24, so the ID of the where clause is the 26th
		// parameter.
		int idx = bind(stmt, 1, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		// No updated row means the run does not exist; the SQLException carries
		// ExceptionHandlerServer.NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Writes the 23 columns from idx on and returns the next free index. References without a
	 * positive ID are written as NULL, and the recall print flag as "Y" or "N".
	 */
	private int bind(PreparedStatement stmt, int idx, SterilizationRun obj) throws SQLException {
		setID(stmt, idx++, obj.getSterilizer());
		// The employee getters pass through asPO, so a value that is not a PersistentObject is
		// stored as NULL.
		setID(stmt, idx++, asPO(obj.getEmployee()));
		setID(stmt, idx++, obj.getTreatmentType());
		stmt.setString(idx++, obj.getChargeNumber());
		stmt.setTimestamp(idx++, obj.getProgramStartTime());
		stmt.setTimestamp(idx++, obj.getProgramEndTime());
		stmt.setDate(idx++, obj.getExpirationDate());
		stmt.setDouble(idx++, obj.getF0Cycle());
		stmt.setInt(idx++, obj.getStatus());
		stmt.setInt(idx++, obj.getChargeType());
		setID(stmt, idx++, obj.getCleanroomBatch());
		setID(stmt, idx++, obj.getBusinessUnit());
		stmt.setTimestamp(idx++, obj.getSterilizationTimestamp());
		setID(stmt, idx++, asPO(obj.getConfirmationEmployee()));
		setID(stmt, idx++, asPO(obj.getApprovalEmployee()));
		setID(stmt, idx++, asPO(obj.getRejectEmployee()));
		setID(stmt, idx++, obj.getRejectReasonCode());
		stmt.setDate(idx++, obj.getRejectTimestamp());
		setID(stmt, idx++, asPO(obj.getRecallEmployee()));
		setID(stmt, idx++, obj.getRecallReasonCode());
		stmt.setTimestamp(idx++, obj.getRecallTimestamp());
		stmt.setString(idx++, obj.isRecallReportPrinted() ? "Y" : "N");
		stmt.setDate(idx++, obj.getSterilizationDate());
		return idx;
	}

	/**
	 * Gives null both for null and for any object that is not a PersistentObject.
	 */
	private static PersistentObject asPO(Object o) {
		return o instanceof PersistentObject ? (PersistentObject) o : null;
	}

	/**
	 * An ID of 0 or below counts as unset, so a reference to an unsaved object is written as NULL
	 * rather than as its ID.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, SterilizationRun obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			// Reads in the order of LOAD, which is COLUMNS followed by SYSTEMUSER_ID and
			// TIMESTAMP; no row raises the no-data-found SQLException.
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			long id = rs.getLong(idx++);
			// getLong gives 0 for NULL, so wasNull decides. A NULL foreign key becomes a null
			// reference, and any other key a new object built from the ID alone, not loaded.
			obj.setSterilizer(rs.wasNull() ? null : new Sterilizer(id));
			id = rs.getLong(idx++);
			obj.setEmployee(rs.wasNull() ? null : new Employee(id));
			id = rs.getLong(idx++);
			obj.setTreatmentType(rs.wasNull() ? null : new TreatmentType(id));
			obj.setChargeNumber(rs.getString(idx++));
			obj.setProgramStartTime(rs.getTimestamp(idx++));
			obj.setProgramEndTime(rs.getTimestamp(idx++));
			obj.setExpirationDate(rs.getDate(idx++));
			obj.setF0Cycle(rs.getDouble(idx++));
			obj.setStatus(rs.getInt(idx++));
			obj.setChargeType(rs.getByte(idx++));
			id = rs.getLong(idx++);
			obj.setCleanroomBatch(rs.wasNull() ? null : new CleanroomBatch(id));
			id = rs.getLong(idx++);
			obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
			obj.setSterilizationTimestamp(rs.getTimestamp(idx++));
			id = rs.getLong(idx++);
			obj.setConfirmationEmployee(rs.wasNull() ? null : new Employee(id));
			id = rs.getLong(idx++);
			obj.setApprovalEmployee(rs.wasNull() ? null : new Employee(id));
			id = rs.getLong(idx++);
			obj.setRejectEmployee(rs.wasNull() ? null : new Employee(id));
			id = rs.getLong(idx++);
			obj.setRejectReasonCode(rs.wasNull() ? null : new ReasonCode(id));
			obj.setRejectTimestamp(rs.getDate(idx++));
			id = rs.getLong(idx++);
			obj.setRecallEmployee(rs.wasNull() ? null : new Employee(id));
			id = rs.getLong(idx++);
			obj.setRecallReasonCode(rs.wasNull() ? null : new ReasonCode(id));
			obj.setRecallTimestamp(rs.getTimestamp(idx++));
			// Anything but "Y", NULL included, reads as not printed.
			obj.setRecallReportPrinted("Y".equals(rs.getString(idx++)));
			obj.setSterilizationDate(rs.getDate(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The last run of the cleanroom batch; null when it has none. */
	public SterilizationRun findSterilizationRunForCleanroomBatch(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {
		// max over no matching rows still yields one row holding NULL, which queryLong turns into
		// -1 and loadRun into null.
		return loadRun(trans, queryLong(trans, "select max(STERILIZATIONRUN_ID) from STERILIZATIONRUN where CLEANROOMBATCH_ID = ? ", cleanroomBatchID));
	}

	/** True when no run has the charge number yet. */
	public boolean isChargeNumberUnique(Transaction trans, String chargeNumber) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only whether a row exists matters, so the select returns a constant.
			stmt = trans.getConnection().prepareStatement("select 1 from STERILIZATIONRUN where CHARGENUMBER = ? ");
			stmt.setString(1, chargeNumber);
			rs = stmt.executeQuery();
			return !rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns instead of throwing; the charge
		// number then counts as not unique.
		return false;
	}

	/** Notes that the recall report of the run was printed again. */
	public void updateSterilizationRunReprintRecallReport(Transaction trans, long sterilizationRunID) throws ServerArchipelException {
		// The value is null, so update binds just the timestamp and the ID, matching the two
		// placeholders.
		update(trans, "update STERILIZATIONRUN set RECALLREPORTPRINTED = 'Y', TIMESTAMP = ? where STERILIZATIONRUN_ID = ? ", null, sterilizationRunID);
	}

	/** The status of the run; the number of rows changed. */
	public int updateStatus(Transaction trans, long sterilizationRunID, int status) throws ServerArchipelException {
		// update binds any non-null value first with setObject; here that is the status as an
		// Integer.
		return update(trans, "update STERILIZATIONRUN set STATUS = ?, TIMESTAMP = ? where STERILIZATIONRUN_ID = ? ", Integer.valueOf(status), sterilizationRunID);
	}

	/** The run is rejected, with the reason and the employee, now. */
	public void updateRejectionStatusReasonCodeAndEmployee(Transaction trans, long sterilizationRunID, long reasonCodeID, long employeeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("update STERILIZATIONRUN set STATUS = ?, REJECTREASONCODE_ID = ?, REJECTEMPLOYEE_ID = ?, REJECTTIMESTAMP = ?, TIMESTAMP = ? where STERILIZATIONRUN_ID = ? ");
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Status, reject reason, reject employee and both timestamps are set in one statement,
			// so REJECTTIMESTAMP and TIMESTAMP get the same instant.
			stmt.setInt(1, STATUS_REJECTED);
			// IDs of 0 or below are written as NULL; for example, reasonCodeID 0 clears
			// REJECTREASONCODE_ID.
			setLongOrNull(stmt, 2, reasonCodeID);
			setLongOrNull(stmt, 3, employeeID);
			stmt.setTimestamp(4, now);
			stmt.setTimestamp(5, now);
			stmt.setLong(6, sterilizationRunID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The unique item of the pack goes to the stay (its previous stay kept) with the charge number
	 * as batch number; its sterilization record to the run of the pack.
	 */
	public void updatePackForSterilizationRun(Transaction trans, UniqueORPackSterile uorps, long stayID, String chargeNumber) throws ServerArchipelException {
		// When the pack has no unique item, the pack's own ID is used as UNIQUEITEM_ID.
		long uniqueItemID = uorps.getUniqueItem() != null ? uorps.getUniqueItem().getID() : uorps.getID();
		PreparedStatement stmt = null;
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// SQL evaluates every right-hand side against the row as it was before the update, so
			// PREVSTAY_ID receives the old STAY_ID.
			stmt = trans.getConnection().prepareStatement("update UNIQUEITEM set PREVSTAY_ID = STAY_ID, STAY_ID = ?, STAYCHANGEDATE = ?, LASTSCANDATE = ?, BATCHNUMBER = ? where UNIQUEITEM_ID = ? ");
			stmt.setLong(1, stayID);
			stmt.setTimestamp(2, now);
			stmt.setTimestamp(3, now);
			stmt.setString(4, chargeNumber);
			stmt.setLong(5, uniqueItemID);
			stmt.executeUpdate();
			// The first statement is closed and cleared so the finally block closes only the
			// second, or nothing when there is none.
			DbUtils.close(stmt);
			stmt = null;
			// A pack without a run keeps its UNIQUEORPACKSTERILE row unchanged.
			if (uorps.getSterilizationRun() != null) {
				stmt = trans.getConnection().prepareStatement("update UNIQUEORPACKSTERILE set STERILIZATIONRUN_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? ");
				stmt.setLong(1, uorps.getSterilizationRun().getID());
				stmt.setTimestamp(2, now);
				stmt.setLong(3, uniqueItemID);
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The status of the run (a rejected or completed run). */
	public void updateStatusSRForRejection(Transaction trans, long sterilizationRunID, long status) throws ServerArchipelException {
		// Works like updateStatus, but binds the status as a Long and drops the row count.
		update(trans, "update STERILIZATIONRUN set STATUS = ?, TIMESTAMP = ? where STERILIZATIONRUN_ID = ? ", Long.valueOf(status), sterilizationRunID);
	}

	/** The open cleanroom charge of the sterilizer of the code; null when there is none. */
	public SterilizationRun findSterilizationRunCleanRoomChargeForSterilizer(Transaction trans, String sterilizerCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			// Takes the highest ID among the sterilizer's open cleanroom charges; when there are
			// several, the newest by ID wins.
			stmt = trans.getConnection().prepareStatement("select max(SR.STERILIZATIONRUN_ID) from STERILIZATIONRUN SR, STERILIZER S "
					+ " where SR.STERILIZER_ID = S.STERILIZER_ID and S.CODE = ? and SR.CHARGETYPE = ? and SR.STATUS = ? ");
			stmt.setString(1, sterilizerCode);
			stmt.setInt(2, CHARGETYPE_CLEANROOM);
			stmt.setInt(3, STATUS_OPEN);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
				// max over no rows gives NULL; -1 makes loadRun return null.
				if (rs.wasNull())
					id = -1;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return loadRun(trans, id);
	}

	/** The cool down of the run starts now and lasts the given minutes. */
	public void updateCoolDownTime(Transaction trans, long srID, int coolDownTime) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Unlike the other updates, this one leaves TIMESTAMP unchanged.
			stmt = trans.getConnection().prepareStatement("update STERILIZATIONRUN set COOLDOWNSTARTTIME = ?, COOLDOWNTIME = ? where STERILIZATIONRUN_ID = ? ");
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setInt(2, coolDownTime);
			stmt.setLong(3, srID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The run the cart is connected to; null when none. */
	public SterilizationRun getSterilizationRunForDock(Transaction trans, long cartID) throws ServerArchipelException {
		// No cart, or a cart with no run, gives -1 and therefore null.
		return loadRun(trans, queryLong(trans, "select STERILIZATIONRUN_ID from CART where CART_ID = ? ", cartID));
	}

	/**
	 * Returns the run's status as stored, or -1 when the run does not exist or its status is NULL.
	 */
	public int getSRStatus(Transaction trans, long srID) throws ServerArchipelException {
		return (int) queryLong(trans, "select STATUS from STERILIZATIONRUN where STERILIZATIONRUN_ID = ? ", srID);
	}

	/**
	 * The run the cart is connected to, of the sterilizer at the IP address and port; null when
	 * none.
	 */
	public SterilizationRun getSterilizationRunForSterilizerScan(Transaction trans, String ipAddress, long port, long cartID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			// The cart must point at a run whose sterilizer has both this IP address and this
			// port; otherwise id stays -1 and the result is null.
			stmt = trans.getConnection().prepareStatement("select SR.STERILIZATIONRUN_ID from STERILIZATIONRUN SR, STERILIZER S, CART C "
					+ " where C.CART_ID = ? and C.STERILIZATIONRUN_ID = SR.STERILIZATIONRUN_ID and SR.STERILIZER_ID = S.STERILIZER_ID and S.IPADDRESS = ? and S.PORT = ? ");
			stmt.setLong(1, cartID);
			stmt.setString(2, ipAddress);
			stmt.setLong(3, port);
			rs = stmt.executeQuery();
			if (rs.next())
				id = rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return loadRun(trans, id);
	}

	/** The charge number of the last run the pack was sterilized in; null when none. */
	public String getChargeNumberForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only the first matching row is read, and its charge number may itself be NULL.
			stmt = trans.getConnection().prepareStatement("select SR.CHARGENUMBER from STERILIZATIONRUN SR, UNIQUEORPACKSTERILE UOPS "
					+ " where UOPS.UNIQUEITEM_ID = ? and UOPS.STERILIZATIONRUN_ID = SR.STERILIZATIONRUN_ID ");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getString(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/** The charge number of the run; the number of rows changed. */
	public int updateChargeNumber(Transaction trans, long srID, String chargeNumber) throws ServerArchipelException {
		return update(trans, "update STERILIZATIONRUN set CHARGENUMBER = ?, TIMESTAMP = ? where STERILIZATIONRUN_ID = ? ", chargeNumber, srID);
	}

	/** The number of carts connected to the run. */
	public int getNumberOfCarts(Transaction trans, long srID) throws ServerArchipelException {
		// count(*) always returns a row; the max with 0 turns queryLong's -1 after a handled error
		// into 0.
		return (int) Math.max(0, queryLong(trans, "select count(*) from CART where STERILIZATIONRUN_ID = ? ", srID));
	}

	/**
	 * Shared by all lookups: an ID of 0 or below means not found; otherwise the run is loaded
	 * through the inherited loadInfo on the transaction.
	 */
	private SterilizationRun loadRun(Transaction trans, long id) throws ServerArchipelException {
		if (id <= 0)
			return null;
		SterilizationRun sr = new SterilizationRun(id);
		loadInfo(trans, sr);
		return sr;
	}

	/** Runs the update with the value (when not null) before the timestamp and the ID. */
	private int update(Transaction trans, String sql, Object value, long id) throws ServerArchipelException {
		// The SQL must have exactly one leading placeholder when value is not null and none when
		// it is null. For example, "set STATUS = ?, TIMESTAMP = ? where ... = ?" takes the value
		// at 1, the time at 2 and the ID at 3. Returns the rows changed, or 0 after a handled
		// error.
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			int idx = 1;
			if (value != null)
				stmt.setObject(idx++, value);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, id);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	/**
	 * Returns the first column of the first row, or -1 when there is no row, the value is NULL or
	 * the error was handled; callers treat -1 as none.
	 */
	private long queryLong(Transaction trans, String sql, long param) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, param);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long value = rs.getLong(1);
				return rs.wasNull() ? -1 : value;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Values of 0 or below are written as NULL.
	 */
	private static void setLongOrNull(PreparedStatement stmt, int idx, long value) throws SQLException {
		if (value > 0)
			stmt.setLong(idx, value);
		else
			stmt.setNull(idx, Types.NUMERIC);
	}
}
