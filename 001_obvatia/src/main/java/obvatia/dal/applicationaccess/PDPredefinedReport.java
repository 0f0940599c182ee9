/*
 * Persists PREDEFINEDREPORT rows, each tying a report file name and three description texts to a
 * dialog. create, store and loadInfo bind and read prepared statements in the column order of
 * CREATE, STORE and LOAD. getDBColumnByProperty maps the dialog property to its foreign-key column
 * for criteria.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PredefinedReport;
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
 * Reports predefined for dialogs.
 */
@Repository
public class PDPredefinedReport extends PersistenceDelegate<PredefinedReport> implements IPDPredefinedReport {

	/**
	 * PREDEFINEDREPORT_ID is first in CREATE, left out of LOAD's select list and last in STORE's
	 * where clause; create, loadInfo and store follow that placement.
	 */
	public PDPredefinedReport() {
		CREATE = "insert into PREDEFINEDREPORT (PREDEFINEDREPORT_ID, DIALOGS_ID, RPTFILENAME, NLDESCRIPTION, ENDESCRIPTION, GEDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		LOAD = "select DIALOGS_ID, RPTFILENAME, NLDESCRIPTION, ENDESCRIPTION, GEDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from PREDEFINEDREPORT where PREDEFINEDREPORT_ID = ? ";
		STORE = "update PREDEFINEDREPORT set DIALOGS_ID = ?, RPTFILENAME = ?, NLDESCRIPTION = ?, ENDESCRIPTION = ?, GEDESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PREDEFINEDREPORT_ID = ? ";
		REMOVE = "delete from PREDEFINEDREPORT where PREDEFINEDREPORT_ID = ? ";
		TABLENAME = "PREDEFINEDREPORT";
		TABLENAME_ID = "PREDEFINEDREPORT_ID";
	}

	/**
	 * Criteria field "dialogs" is column DIALOGS_ID; other fields are named as their columns.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// Any other property, including null, falls through to the superclass mapping.
		if ("dialogs".equals(property))
			return "DIALOGS_ID";
		return super.getDBColumnByProperty(property);
	}

	/**
	 * Takes the next id from getTableNextID, binds it and the seven remaining columns in CREATE
	 * order, and sets the id on obj only after execute succeeds. A report without a dialog stores
	 * a NUMERIC null, and TIMESTAMP is always the current time.
	 */
	@Override
	public long create(Connection con, PreparedStatement stmt, PredefinedReport obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "PREDEFINEDREPORT");
		stmt.setLong(idx++, id);
		if (obj.getDialogs() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getDialogs().getID());
		stmt.setString(idx++, obj.getRptFileName());
		stmt.setString(idx++, obj.getNlDescription());
		stmt.setString(idx++, obj.getEnDescription());
		stmt.setString(idx++, obj.getGeDescription());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	/**
	 * Binds the seven data columns and then the id for the where clause. An update that touches no
	 * row throws NO_DATA_FOUND.
	 */
	@Override
	public void store(Connection con, PreparedStatement stmt, PredefinedReport obj, long sysUserID) throws Exception {
		int idx = 1;
		if (obj.getDialogs() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getDialogs().getID());
		stmt.setString(idx++, obj.getRptFileName());
		stmt.setString(idx++, obj.getNlDescription());
		stmt.setString(idx++, obj.getEnDescription());
		stmt.setString(idx++, obj.getGeDescription());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * A missing row throws NO_DATA_FOUND. The columns are read in LOAD order starting at
	 * DIALOGS_ID, because the id is not selected.
	 */
	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, PredefinedReport obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setDialogs(rs.wasNull() ? null : new Dialogs(id)); }
			obj.setRptFileName(rs.getString(idx++));
			obj.setNlDescription(rs.getString(idx++));
			obj.setEnDescription(rs.getString(idx++));
			obj.setGeDescription(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

}
