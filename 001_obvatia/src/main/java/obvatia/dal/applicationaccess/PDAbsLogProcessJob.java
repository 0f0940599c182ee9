/*
 * Persists process log jobs in ABSLOGPROCESSJOB, one row per job, each with optional links to a
 * dialog, workstation, plant process, mobile device and plant. The constructor sets the SQL
 * strings of the PersistenceDelegate base, and create, store and loadInfo bind or read the columns
 * in exactly that order. The end time is written separately by
 * updateAbsLogProcessJobForEndTimestamp. removeLogProcessJobsBefore purges old jobs of a plant
 * together with their parts and lines.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * The jobs of the process log: one per run of a process or dialog.
 */
@Repository
public class PDAbsLogProcessJob extends PersistenceDelegate<AbsLogProcessJob> implements IPDAbsLogProcessJob {

	public PDAbsLogProcessJob() {
		// The column order in each string must match the index order in create, store and
		// loadInfo; CREATE lists nine columns, so it asks getParams for nine. ENDTIMESTAMP appears
		// in none of them, so store never overwrites an end time already set.
		CREATE = "insert into ABSLOGPROCESSJOB (ABSLOGPROCESSJOB_ID, DIALOG_ID, STARTTIMESTAMP, WORKSTATION_ID, PLANTPROCESS_ID, MOBILEDEVICE_ID, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		LOAD = "select DIALOG_ID, STARTTIMESTAMP, WORKSTATION_ID, PLANTPROCESS_ID, MOBILEDEVICE_ID, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP from ABSLOGPROCESSJOB where ABSLOGPROCESSJOB_ID = ? ";
		STORE = "update ABSLOGPROCESSJOB set DIALOG_ID = ?, STARTTIMESTAMP = ?, WORKSTATION_ID = ?, PLANTPROCESS_ID = ?, MOBILEDEVICE_ID = ?, PLANT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ABSLOGPROCESSJOB_ID = ? ";
		REMOVE = "delete from ABSLOGPROCESSJOB where ABSLOGPROCESSJOB_ID = ? ";
		TABLENAME = "ABSLOGPROCESSJOB";
		TABLENAME_ID = "ABSLOGPROCESSJOB_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, AbsLogProcessJob obj, long sysUserID) throws Exception {
		int idx = 1;
		// The ID is taken before the insert and set on obj only after execute succeeds, so a
		// failed insert leaves obj's ID unchanged.
		long id = getTableNextID(con, "ABSLOGPROCESSJOB");
		stmt.setLong(idx++, id);
		// Each optional link is written as a NUMERIC NULL when absent, otherwise as the linked
		// object's ID.
		if (obj.getDialog() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getDialog().getID());
		stmt.setTimestamp(idx++, obj.getStartTimestamp());
		if (obj.getWorkstation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWorkstation().getID());
		if (obj.getPlantProcess() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlantProcess().getID());
		if (obj.getMobileDevice() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getMobileDevice().getID());
		if (obj.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlant().getID());
		// SYSTEMUSER_ID and TIMESTAMP come from the caller's user and the current clock, not from
		// obj.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, AbsLogProcessJob obj, long sysUserID) throws Exception {
		int idx = 1;
		if (obj.getDialog() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getDialog().getID());
		stmt.setTimestamp(idx++, obj.getStartTimestamp());
		if (obj.getWorkstation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWorkstation().getID());
		if (obj.getPlantProcess() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlantProcess().getID());
		if (obj.getMobileDevice() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getMobileDevice().getID());
		if (obj.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlant().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The ID is bound last because it fills the where clause after the eight set columns.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero rows means no job has this ID; that is reported as an SQLException whose vendor
		// code is NO_DATA_FOUND.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, AbsLogProcessJob obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// wasNull is checked after each getLong because getLong returns 0 for NULL; a NULL
			// link becomes null rather than an object with ID 0.
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setDialog(rs.wasNull() ? null : new Dialogs(id)); }
			obj.setStartTimestamp(rs.getTimestamp(idx++));
			{ long id = rs.getLong(idx++); obj.setWorkstation(rs.wasNull() ? null : new Workstation(id)); }
			{ long id = rs.getLong(idx++); obj.setPlantProcess(rs.wasNull() ? null : new PlantProcess(id)); }
			{ long id = rs.getLong(idx++); obj.setMobileDevice(rs.wasNull() ? null : new MobileDevice(id)); }
			{ long id = rs.getLong(idx++); obj.setPlant(rs.wasNull() ? null : new Plant(id)); }
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Stamps the end of the job now and returns that time.
	 */
	public Timestamp updateAbsLogProcessJobForEndTimestamp(Transaction trans, long absLogProcessJobID) throws ServerArchipelException {
		// The time is taken once, so the value returned is exactly the one stored.
		Timestamp end = new Timestamp(System.currentTimeMillis());
		updateColumn(trans, "ABSLOGPROCESSJOB", "ENDTIMESTAMP", absLogProcessJobID, end);
		return end;
	}

	@Override
	public int removeLogProcessJobsBefore(Transaction trans, long plantID, Timestamp before, long keepAbsLogProcessJobID) throws ServerArchipelException {
		// Selects the jobs of one plant started before the cut-off, sparing the job with
		// keepAbsLogProcessJobID. Every statement embeds this query, so each has the same three
		// placeholders.
		String jobs = "select j.ABSLOGPROCESSJOB_ID from ABSLOGPROCESSJOB j where j.PLANT_ID = ? and j.STARTTIMESTAMP < ? and j.ABSLOGPROCESSJOB_ID <> ?";
		// Deletes lines, then parts, then jobs. Lines are found through their parts and parts
		// through their jobs, so deleting a job earlier would put its parts and lines out of reach
		// of these queries.
		String[] statements = {
				"delete from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBPART_ID in (select p.ABSLOGPROCESSJOBPART_ID from ABSLOGPROCESSJOBPART p where p.ABSLOGPROCESSJOB_ID in (" + jobs + "))",
				"delete from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOB_ID in (" + jobs + ")",
				"delete from ABSLOGPROCESSJOB where ABSLOGPROCESSJOB_ID in (" + jobs + ")" };
		int removed = 0;
		PreparedStatement stmt = null;
		try {
			for (String sql : statements) {
				stmt = trans.getConnection().prepareStatement(sql);
				stmt.setLong(1, plantID);
				stmt.setTimestamp(2, before);
				stmt.setLong(3, keepAbsLogProcessJobID);
				// Each pass overwrites the count. For example, if plant 5 has three jobs before
				// the cut-off and one of them is the kept ID, the final pass leaves removed at 2.
				removed = stmt.executeUpdate();
				DbUtils.close(stmt);
				// Nulled after closing so the finally block does not close the same statement a
				// second time.
				stmt = null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// the last statement deleted the jobs
		return removed;
	}

}
