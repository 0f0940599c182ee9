/*
 * Keeps the running scan counts: one row per workstation and dialog type, holding the count date,
 * container, batch and day totals and the current batch numbers. The usual create, store and
 * loadInfo bind and read by the column order in FIELDS. getCountInfo is the entry point by
 * workstation and dialog type: it returns the row it finds, or inserts a new one dated today.
 * Store never rewrites the workstation or dialog type, so a record stays tied to the pair it was
 * created for.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.CountInfo;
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

import org.springframework.stereotype.Repository;

/**
 * The running scan counts per workstation and scan screen.
 */
@Repository
public class PDCountInfo extends PersistenceDelegate<CountInfo> implements IPDCountInfo {

	/**
	 * CREATE, LOAD and getCountInfo's query all use this order, and create, fill and getCountInfo
	 * bind or read by position in it, so reordering it means reordering all of them.
	 */
	private static final String FIELDS = "WORKSTATION_ID, DIALOGTYPE, COUNTDATE, CUSTOMERCONTAINER, BATCHTOTAL, DAYTOTAL, CURRENTBATCHNO, CLEANROOMBATCHNO, SYSTEMUSER_ID, TIMESTAMP";

	public PDCountInfo() {
		// Eleven placeholders: the key plus the ten FIELDS columns.
		CREATE = "insert into COUNTINFO (COUNTINFO_ID, " + FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + FIELDS + " from COUNTINFO where COUNTINFO_ID = ? ";
		// WORKSTATION_ID and DIALOGTYPE are left out of the update, so they keep the values
		// written at creation.
		STORE = "update COUNTINFO set COUNTDATE = ?, CUSTOMERCONTAINER = ?, BATCHTOTAL = ?, DAYTOTAL = ?, CURRENTBATCHNO = ?, CLEANROOMBATCHNO = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COUNTINFO_ID = ? ";
		REMOVE = "delete from COUNTINFO where COUNTINFO_ID = ? ";
		TABLENAME = "COUNTINFO";
		TABLENAME_ID = "COUNTINFO_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, CountInfo obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "COUNTINFO");
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, obj.getWorkstationID());
		stmt.setInt(idx++, obj.getDialogType());
		stmt.setDate(idx++, obj.getCountDate());
		stmt.setString(idx++, obj.getCustomerContainer());
		stmt.setInt(idx++, obj.getBatchTotal());
		stmt.setInt(idx++, obj.getDayTotal());
		stmt.setString(idx++, obj.getCurrentBatchNo());
		stmt.setString(idx++, obj.getCleanroomBatchNo());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, CountInfo obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setDate(idx++, obj.getCountDate());
		stmt.setString(idx++, obj.getCustomerContainer());
		stmt.setInt(idx++, obj.getBatchTotal());
		stmt.setInt(idx++, obj.getDayTotal());
		stmt.setString(idx++, obj.getCurrentBatchNo());
		stmt.setString(idx++, obj.getCleanroomBatchNo());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, CountInfo obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// fill reads from column 1 because LOAD selects FIELDS without the key.
			fill(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	private void fill(ResultSet rs, CountInfo obj) throws SQLException {
		int idx = 1;
		obj.setWorkstationID(rs.getLong(idx++));
		obj.setDialogType(rs.getInt(idx++));
		obj.setCountDate(rs.getDate(idx++));
		obj.setCustomerContainer(rs.getString(idx++));
		obj.setBatchTotal(rs.getInt(idx++));
		obj.setDayTotal(rs.getInt(idx++));
		obj.setCurrentBatchNo(rs.getString(idx++));
		obj.setCleanroomBatchNo(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * The counts of the workstation in the scan screen; when it has none yet they are made, started today.
	 */
	public CountInfo getCountInfo(Transaction trans, long workstationID, int dialogType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The key is selected first here, so the FIELDS columns start at column 2 instead of 1
			// as in fill.
			stmt = trans.getConnection().prepareStatement("select COUNTINFO_ID, " + FIELDS + " from COUNTINFO where WORKSTATION_ID = ? and DIALOGTYPE = ?");
			stmt.setLong(1, workstationID);
			stmt.setInt(2, dialogType);
			rs = stmt.executeQuery();
			// Only the first row read is used, and the query has no order by, so if several rows
			// share the pair, which one comes back is up to the database.
			if (rs.next()) {
				CountInfo countInfo = new CountInfo();
				countInfo.setID(rs.getLong(1));
				int idx = 2;
				countInfo.setWorkstationID(rs.getLong(idx++));
				countInfo.setDialogType(rs.getInt(idx++));
				countInfo.setCountDate(rs.getDate(idx++));
				countInfo.setCustomerContainer(rs.getString(idx++));
				countInfo.setBatchTotal(rs.getInt(idx++));
				countInfo.setDayTotal(rs.getInt(idx++));
				countInfo.setCurrentBatchNo(rs.getString(idx++));
				countInfo.setCleanroomBatchNo(rs.getString(idx++));
				countInfo.setSystemUserID(rs.getLong(idx++));
				countInfo.setTimestamp(rs.getTimestamp(idx++));
				return countInfo;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The statement and result set are closed here on every path, including the early
			// return above, before any new record is created.
			DbUtils.close(rs, stmt);
		}
		// Reached when no row matched: a record with only the workstation, the dialog type and
		// today's date set is inserted through the inherited create with the transaction, and then
		// returned.
		CountInfo countInfo = new CountInfo();
		countInfo.setWorkstationID(workstationID);
		countInfo.setDialogType(dialogType);
		countInfo.setCountDate(new java.sql.Date(System.currentTimeMillis()));
		create(trans, countInfo);
		return countInfo;
	}

}
