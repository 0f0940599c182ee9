/*
 * Persists PLANTPROCESS rows, one scheduled process per plant, and runs procedures and functions
 * of the PACK_SCHEDULEDPROCESS database package on their behalf. create, store and loadInfo fill
 * and read prepared statements whose parameter and column order is the order written in CREATE,
 * STORE and LOAD, so those texts and the three methods must change together. The Transaction
 * overload of loadInfo first loads the row and then has the plant and process delegates fill the
 * referenced plant and process. The process* methods pass plant and plant-process ids to the
 * package through callProcedure and callFunction. The remaining queries read or reset the STATUS
 * column across plants, for example turning every running row into a failed one.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.Process;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * The processes scheduled per plant, with the state of their last run (1 running, 2 run, 3 failed, 4 skipped, 5 script failed, 6 rescheduled).
 */
@Repository
public class PDPlantProcess extends PersistenceDelegate<PlantProcess> implements IPDPlantProcess {

	/** The process that puts delivered items in circulation. */
	private static final long PROCESS_ITEMS_IN_CIRCULATION = 12;
	/** The status quo processes (the scheduler runs them through runSQ). */
	private static final String PROCESSES_STATUS_QUO_OLD = "1, 2, 3, 4, 5, 6, 7";
	/**
	 * Process ids pasted as text into the IN list of checkExistSQProcessForInvoiceJob when
	 * useOldSQ is false (PROCESSES_STATUS_QUO_OLD is used when it is true), so both constants must
	 * stay comma-separated lists of plain numbers or the SQL text breaks.
	 */
	private static final String PROCESSES_STATUS_QUO = "23, 24, 30, 36, 38, 39, 71, 72, 88, 89, 124";

	/**
	 * Used by loadInfo(Transaction, PlantProcess) to fill the plant after the row is read; it must
	 * be set before that method is called for a row whose PLANT_ID is not null.
	 */
	private IPDPlant pdPlant;
	/**
	 * Used by loadInfo(Transaction, PlantProcess) to fill the process after the row is read; it
	 * must be set before that method is called for a row whose PROCESS_ID is not null.
	 */
	private IPDProcess pdProcess;

	/**
	 * CREATE lists PLANTPROCESS_ID first, LOAD leaves it out of the select list, and STORE uses it
	 * only in the where clause; that is why create binds the id first, loadInfo starts reading at
	 * PLANT_ID, and store binds the id last.
	 */
	public PDPlantProcess() {
		CREATE = "insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, ABSLOGPROCESSJOB_ID, LASTRUN, PROCESS_ID, APPSERVERCLUSTER_ID, PROCESSEDBYAPPSRV_ID, PRESCRIPT_ID, SCHEDULEDSCRIPT_ID, POSTSCRIPT_ID, FREQUENCY, ACTIVE, APPLICATIONSERVER_ID, SCHEDULEDDATETIME, MSSCHEDULEDPROCESSFREQUENCY, STARTTIME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(19) + ")";
		LOAD = "select PLANT_ID, STATUS, ABSLOGPROCESSJOB_ID, LASTRUN, PROCESS_ID, APPSERVERCLUSTER_ID, PROCESSEDBYAPPSRV_ID, PRESCRIPT_ID, SCHEDULEDSCRIPT_ID, POSTSCRIPT_ID, FREQUENCY, ACTIVE, APPLICATIONSERVER_ID, SCHEDULEDDATETIME, MSSCHEDULEDPROCESSFREQUENCY, STARTTIME, SYSTEMUSER_ID, TIMESTAMP from PLANTPROCESS where PLANTPROCESS_ID = ? ";
		STORE = "update PLANTPROCESS set PLANT_ID = ?, STATUS = ?, ABSLOGPROCESSJOB_ID = ?, LASTRUN = ?, PROCESS_ID = ?, APPSERVERCLUSTER_ID = ?, PROCESSEDBYAPPSRV_ID = ?, PRESCRIPT_ID = ?, SCHEDULEDSCRIPT_ID = ?, POSTSCRIPT_ID = ?, FREQUENCY = ?, ACTIVE = ?, APPLICATIONSERVER_ID = ?, SCHEDULEDDATETIME = ?, MSSCHEDULEDPROCESSFREQUENCY = ?, STARTTIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPROCESS_ID = ? ";
		REMOVE = "delete from PLANTPROCESS where PLANTPROCESS_ID = ? ";
		TABLENAME = "PLANTPROCESS";
		TABLENAME_ID = "PLANTPROCESS_ID";
	}

	/**
	 * Takes a new id from getTableNextID before binding, binds all 19 values in CREATE's column
	 * order, and calls setID only after execute succeeds, so an insert that throws leaves obj's id
	 * unchanged. Each absent reference is written as a NUMERIC null, ACTIVE as "Y" or "N",
	 * SYSTEMUSER_ID from sysUserID, and TIMESTAMP is always the current time, never a value taken
	 * from obj.
	 */
	@Override
	public long create(Connection con, PreparedStatement stmt, PlantProcess obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "PLANTPROCESS");
		stmt.setLong(idx++, id);
		if (obj.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlant().getID());
		stmt.setInt(idx++, obj.getStatus());
		if (obj.getAbsLogProcessJob() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getAbsLogProcessJob().getID());
		stmt.setTimestamp(idx++, obj.getLastRun());
		if (obj.getProcess() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getProcess().getID());
		if (obj.getAppServerCluster() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getAppServerCluster().getID());
		if (obj.getProcessedByAppSrv() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getProcessedByAppSrv().getID());
		if (obj.getPreScript() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPreScript().getID());
		if (obj.getScheduledScript() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getScheduledScript().getID());
		if (obj.getPostScript() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPostScript().getID());
		stmt.setInt(idx++, obj.getFrequency());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		if (obj.getApplicationServer() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getApplicationServer().getID());
		stmt.setTimestamp(idx++, obj.getScheduledDateTime());
		stmt.setLong(idx++, obj.getMillisecondsScheduledProcessFrequency());
		// STARTTIME is copied into a new Timestamp through getTime. LASTRUN and SCHEDULEDDATETIME
		// above are passed on exactly as obj holds them.
		if (obj.getStartTime() == null) stmt.setNull(idx++, Types.TIMESTAMP); else stmt.setTimestamp(idx++, new Timestamp(obj.getStartTime().getTime()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	/**
	 * Binds the same 18 values as create, minus the leading id, and then binds the id as the 19th
	 * parameter for the where clause. If no row is updated, the row no longer exists, and that is
	 * reported as an SQLException carrying NO_DATA_FOUND instead of passing silently.
	 */
	@Override
	public void store(Connection con, PreparedStatement stmt, PlantProcess obj, long sysUserID) throws Exception {
		int idx = 1;
		if (obj.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlant().getID());
		stmt.setInt(idx++, obj.getStatus());
		if (obj.getAbsLogProcessJob() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getAbsLogProcessJob().getID());
		stmt.setTimestamp(idx++, obj.getLastRun());
		if (obj.getProcess() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getProcess().getID());
		if (obj.getAppServerCluster() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getAppServerCluster().getID());
		if (obj.getProcessedByAppSrv() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getProcessedByAppSrv().getID());
		if (obj.getPreScript() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPreScript().getID());
		if (obj.getScheduledScript() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getScheduledScript().getID());
		if (obj.getPostScript() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPostScript().getID());
		stmt.setInt(idx++, obj.getFrequency());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		if (obj.getApplicationServer() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getApplicationServer().getID());
		stmt.setTimestamp(idx++, obj.getScheduledDateTime());
		stmt.setLong(idx++, obj.getMillisecondsScheduledProcessFrequency());
		if (obj.getStartTime() == null) stmt.setNull(idx++, Types.TIMESTAMP); else stmt.setTimestamp(idx++, new Timestamp(obj.getStartTime().getTime()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Reads the one row for obj's id in LOAD's column order; a missing row raises NO_DATA_FOUND.
	 * For each reference column, getLong returns 0 on SQL NULL, so wasNull is checked right after
	 * it to set null instead of an object built with id 0. The references hold only their id;
	 * nothing else of them is loaded here.
	 */
	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, PlantProcess obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setPlant(rs.wasNull() ? null : new Plant(id)); }
			obj.setStatus(rs.getInt(idx++));
			{ long id = rs.getLong(idx++); obj.setAbsLogProcessJob(rs.wasNull() ? null : new AbsLogProcessJob(id)); }
			obj.setLastRun(rs.getTimestamp(idx++));
			{ long id = rs.getLong(idx++); obj.setProcess(rs.wasNull() ? null : new Process(id)); }
			{ long id = rs.getLong(idx++); obj.setAppServerCluster(rs.wasNull() ? null : new AppServerCluster(id)); }
			{ long id = rs.getLong(idx++); obj.setProcessedByAppSrv(rs.wasNull() ? null : new ApplicationServer(id)); }
			{ long id = rs.getLong(idx++); obj.setPreScript(rs.wasNull() ? null : new DatabaseScript(id)); }
			{ long id = rs.getLong(idx++); obj.setScheduledScript(rs.wasNull() ? null : new DatabaseScript(id)); }
			{ long id = rs.getLong(idx++); obj.setPostScript(rs.wasNull() ? null : new DatabaseScript(id)); }
			obj.setFrequency(rs.getInt(idx++));
			// Any value but "Y", including NULL, reads as inactive.
			obj.setActive("Y".equals(rs.getString(idx++)));
			{ long id = rs.getLong(idx++); obj.setApplicationServer(rs.wasNull() ? null : new ApplicationServer(id)); }
			obj.setScheduledDateTime(rs.getTimestamp(idx++));
			obj.setMillisecondsScheduledProcessFrequency(rs.getLong(idx++));
			obj.setStartTime(rs.getTimestamp(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * The row, with its plant (code, language, ...) and process (description, log file name)
	 * loaded, as the scheduler and the processes read them.
	 */
	@Override
	public void loadInfo(Transaction trans, PlantProcess obj) throws ServerArchipelException {
		// super.loadInfo has to run first because it leaves obj holding the plant and process
		// references checked below; a null reference skips its delegate.
		super.loadInfo(trans, obj);
		if (obj.getPlant() != null)
			pdPlant.loadInfo(trans, obj.getPlant());
		if (obj.getProcess() != null)
			pdProcess.loadInfo(trans, obj.getProcess());
	}

	/**
	 * Runs a procedure of the scheduled processes in the database.
	 */
	private void callProcedure(Transaction trans, String call, Object... values) throws SQLException {
		// Values are bound from index 1 in the order given using setObject, so callers pass Long
		// or String objects in the order of the ? marks in the call text. The statement is closed
		// even when execute fails, and the SQLException reaches the caller unchanged.
		CallableStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareCall(call);
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			stmt.execute();
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Runs a function of the scheduled processes in the database and returns its number.
	 */
	private long callFunction(Transaction trans, String call, Object... values) throws SQLException {
		CallableStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareCall(call);
			// The function result is the first ?, so the inputs start at index 2. For example,
			// SCRUTINY(?, ?) with plantId 7 and plantProcessId 40 binds 7 at index 2 and 40 at
			// index 3, and the result is read from index 1.
			stmt.registerOutParameter(1, Types.NUMERIC);
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 2, values[i]);
			stmt.execute();
			// A NULL result comes back as 0, since getLong maps SQL NULL to 0.
			return stmt.getLong(1);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Calls PACK_SCHEDULEDPROCESS.<procedure>(plant id, plant process id). A plant process without
	 * a plant sends 0 as its plant id. An SQLException goes to ExceptionHandlerServer.handle
	 * instead of being thrown as it is.
	 */
	private void callPlantProcess(Transaction trans, String procedure, PlantProcess plantprocess) throws ServerArchipelException {
		try {
			callProcedure(trans, "{call PACK_SCHEDULEDPROCESS." + procedure + "(?, ?)}", Long.valueOf(plantprocess.getPlant() == null ? 0 : plantprocess.getPlant().getID()), Long.valueOf(plantprocess.getID()));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Same as callPlantProcess, for package procedures that take only the plant id.
	 */
	private void callPlant(Transaction trans, String procedure, long plantId) throws ServerArchipelException {
		try {
			callProcedure(trans, "{call PACK_SCHEDULEDPROCESS." + procedure + "(?)}", Long.valueOf(plantId));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Whether the plant of the session has an active scheduled process of the process that keeps
	 * items in circulation (process 12), which delays the circulation of items delivered ahead.
	 */
	public boolean isProcessActivatedForCurrPlant(Transaction trans) throws ServerArchipelException {
		// Without a session, current business unit or plant there is no plant to ask about, so
		// this returns false without querying.
		Session session = getSession();
		if (session == null || session.getCurrentBusinessUnit() == null || session.getCurrentBusinessUnit().getPlant() == null)
			return false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select count(*) from PLANTPROCESS where PLANT_ID = ? and PROCESS_ID = ? and ACTIVE = 'Y'");
			stmt.setLong(1, session.getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(2, PROCESS_ITEMS_IN_CIRCULATION);
			rs = stmt.executeQuery();
			// count(*) always yields one row; one or more active rows for this plant and process
			// give true.
			return rs.next() && rs.getInt(1) > 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when handle returns after an SQL error; the method then reports the process
		// as not active.
		return false;
	}

	/**
	 * This and the eight methods below each run the named package procedure with the plant and
	 * plant-process ids of the given plant process, through callPlantProcess.
	 */
	public void processExportInvoicesToGP(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		callPlantProcess(trans, "EXPORTINVOICESTOGP", plantprocess);
	}

	public void processImportCustomersOnHoldFromGP(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		callPlantProcess(trans, "IMPORTCUSTOMERSONHOLDFROMGP", plantprocess);
	}

	public void processImportSalesItemCostFromGP(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		callPlantProcess(trans, "IMPORTSALESITEMCOSTFROMGP", plantprocess);
	}

	public void processImportDirectSalesItemFromGP(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		callPlantProcess(trans, "IMPORTDIRECTSALESITEMFROMGP", plantprocess);
	}

	public void processExportDispatchedSalesItemToGP(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		callPlantProcess(trans, "EXPORTDISPATCHEDSALESITEMTOGP", plantprocess);
	}

	public void processFillProdProcBufferSnapshot(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		callPlantProcess(trans, "FILLPRODPROCBUFFERSNAPSHOT", plantprocess);
	}

	public void processAutoCompleteCleanroomCharges(Transaction trans, PlantProcess plantProcess) throws ServerArchipelException {
		callPlantProcess(trans, "AUTOCOMPLETECLEANROOMCHARGES", plantProcess);
	}

	public void processChargeToProductWeekly(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		callPlantProcess(trans, "CHARGETOPRODUCTWEEKLY", plantprocess);
	}

	public void processChargeToProductDaily(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		callPlantProcess(trans, "CHARGETOPRODUCTDAILY", plantprocess);
	}

	/**
	 * This one and processDeliveryEfficiencyCheck pass only a plant id, through callPlant.
	 */
	public void processImportPERLStockCounts(Transaction trans, long plantId) throws ServerArchipelException {
		callPlant(trans, "IMPORTPERLSTOCKCOUNTS", plantId);
	}

	public void processDeliveryEfficiencyCheck(Transaction trans, long plantId) throws ServerArchipelException {
		callPlant(trans, "DELIVERYEFFICIENCYCHECK", plantId);
	}

	/**
	 * From here on the calls go straight to callProcedure or callFunction, so an SQLException
	 * reaches the caller instead of ExceptionHandlerServer.handle.
	 */
	public void processFillSizeRatio(Transaction trans, long plantId, long plantProcessId) throws SQLException {
		callProcedure(trans, "{call PACK_SCHEDULEDPROCESS.FILLSIZERATIO(?, ?)}", Long.valueOf(plantId), Long.valueOf(plantProcessId));
	}

	/**
	 * Returns the number of rows the database procedure changed.
	 */
	public int processUpdateDeliveryDate(Transaction trans, long plantProcessId) throws SQLException {
		// The long returned by the function is narrowed to int by the cast.
		return (int) callFunction(trans, "{? = call PACK_SCHEDULEDPROCESS.UPDATEDELIVERYDATE(?)}", Long.valueOf(plantProcessId));
	}

	/**
	 * Returns the process log job the scrutiny wrote.
	 */
	public long processScrutiny(Transaction trans, long plantId, long plantProcessId) throws SQLException {
		return callFunction(trans, "{? = call PACK_SCHEDULEDPROCESS.SCRUTINY(?, ?)}", Long.valueOf(plantId), Long.valueOf(plantProcessId));
	}

	/**
	 * The scrutiny of the given stops (all stops of the plant when there are none); returns the
	 * process log job it wrote.
	 */
	public long processScrutiny(Transaction trans, long[] stopIds, long plantId, long plantProcessId, long dialogId, boolean fromProcess) throws ServerArchipelException {
		try {
			StringBuilder stops = new StringBuilder();
			// Ids are joined with commas and no spaces: {5, 9, 12} gives "5,9,12". A null array
			// and an empty array both give an empty list, because the null check is part of the
			// loop condition.
			for (int i = 0; stopIds != null && i < stopIds.length; i++)
				stops.append(i > 0 ? "," : "").append(stopIds[i]);
			// After the return slot the binding order is the stop list, the plant, the plant
			// process, the dialog, and then "Y" or "N" for fromProcess.
			return callFunction(trans, "{? = call PACK_SCHEDULEDPROCESS.SCRUTINYSTOPS(?, ?, ?, ?, ?)}", stops.toString(), Long.valueOf(plantId),
					Long.valueOf(plantProcessId), Long.valueOf(dialogId), fromProcess ? "Y" : "N");
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		// Reached only when handle returns after an SQL error.
		return 0;
	}

	public void processAddORDVToExistingPN(Transaction trans, long plantId) throws SQLException {
		callProcedure(trans, "{call PACK_SCHEDULEDPROCESS.ADDORDVTOEXISTINGPN(?)}", Long.valueOf(plantId));
	}

	public void processDetermineSlowFastMovers(Transaction trans, long plantProcessId) throws SQLException {
		callProcedure(trans, "{call PACK_SCHEDULEDPROCESS.DETERMINESLOWFASTMOVERS(?)}", Long.valueOf(plantProcessId));
	}

	/**
	 * Binding order is the plant, the system user and then the plant process, matching the three ?
	 * marks.
	 */
	public void processFillWeightBasedDeliveryHistory(Transaction trans, long plantId, long systemUserID, long plantProcessId) throws SQLException {
		callProcedure(trans, "{call PACK_SCHEDULEDPROCESS.FILLWEIGHTBASEDDELHISTORY(?, ?, ?)}", Long.valueOf(plantId), Long.valueOf(systemUserID), Long.valueOf(plantProcessId));
	}

	/**
	 * Whether a status quo process of a plant of the invoice job is still running (useOldSQ: the
	 * processes of the old status quo, else the others).
	 */
	public boolean checkExistSQProcessForInvoiceJob(Transaction trans, InvoiceJob invoiceJob, boolean useOldSQ) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The process id list is written into the SQL text, not bound, so the invoice job id
			// is the only parameter. The plants checked are those of the business units linked to
			// the invoice job through INVOICEJOBBUSINESSUNIT.
			stmt = trans.getConnection().prepareStatement("select count(*) from PLANTPROCESS PP where PP.STATUS = 1 and PP.PROCESS_ID in ("
					+ (useOldSQ ? PROCESSES_STATUS_QUO_OLD : PROCESSES_STATUS_QUO) + ") and PP.PLANT_ID in (select BU.PLANT_ID from INVOICEJOBBUSINESSUNIT IJB, BUSINESSUNIT BU "
					+ "where IJB.INVOICEJOB_ID = ? and BU.BUSINESSUNIT_ID = IJB.BUSINESSUNIT_ID)");
			stmt.setLong(1, invoiceJob.getID());
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when handle returns after an SQL error; the method then reports that no
		// such process is running.
		return false;
	}

	/**
	 * Whether a scheduled process of any plant is running (status 1).
	 */
	public boolean isAnyProcessInProgress(Transaction trans) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Counts rows across all plants and does not look at ACTIVE, so an inactive row left
			// in status 1 also counts as running.
			stmt = trans.getConnection().prepareStatement("select count(*) from PLANTPROCESS where STATUS = 1");
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Marks the processes still running (status 1) as failed (status 3): they were cut off when
	 * the server stopped.
	 */
	public void setToFailedProcessesInProgress(Transaction trans) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Every status-1 row changes whatever its plant, with TIMESTAMP set to now and
			// SYSTEMUSER_ID left as it was. Calling this while a run is really in progress would
			// mark that run failed as well.
			stmt = trans.getConnection().prepareStatement("update PLANTPROCESS set STATUS = 3, TIMESTAMP = ? where STATUS = 1");
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The states of the active scheduled processes of the plants the user group may work in, as
	 * bits: 1 some failed (status 3), 2 some were rescheduled after a failure (status 6), 4 some
	 * are running (status 1).
	 */
	public int queryScheduledProcessesStatus(Transaction trans, long userGroupID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int status = 0;
		try {
			// distinct returns each status value once. Only active rows count, and only for plants
			// reached through the business units linked to the user group in
			// BUSINESSUNITSPERUSERGROUP.
			stmt = trans.getConnection().prepareStatement("select distinct PP.STATUS from PLANTPROCESS PP where PP.ACTIVE = 'Y' and PP.PLANT_ID in "
					+ "(select BU.PLANT_ID from BUSINESSUNIT BU, BUSINESSUNITSPERUSERGROUP BUG where BUG.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and BUG.USERGROUP_ID = ?)");
			stmt.setLong(1, userGroupID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Statuses 3, 6 and 1 set bits 1, 2 and 4; any other status, such as 2 (run), adds
				// nothing. For example, rows with statuses 1, 2 and 3 give 4 | 1 = 5.
				switch (rs.getInt(1)) {
					case 3:
						status |= 1;
						break;
					case 6:
						status |= 2;
						break;
					case 1:
						status |= 4;
						break;
					default:
						break;
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The result is 0 when no active row has status 1, 3 or 6. After an SQL error that handle
		// does not rethrow, the bits gathered so far are returned.
		return status;
	}

}
