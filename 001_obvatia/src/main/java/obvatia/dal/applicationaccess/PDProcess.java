/*
 * Maps processes to PROCESS rows holding a description and a log file name, along with the
 * inherited user and timestamp columns. create, store and loadInfo bind and read by position in
 * the constructor's SQL, so a column added there needs a matching bind or read at the same index
 * in all three.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Process;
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
 * The processes that plants can schedule.
 */
@Repository
public class PDProcess extends PersistenceDelegate<Process> implements IPDProcess {

	public PDProcess() {
		// getParams(5) must match the five columns listed.
		CREATE = "insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID, TIMESTAMP from PROCESS where PROCESS_ID = ? ";
		STORE = "update PROCESS set DESCRIPTION = ?, LOGFILENAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PROCESS_ID = ? ";
		REMOVE = "delete from PROCESS where PROCESS_ID = ? ";
		TABLENAME = "PROCESS";
		TABLENAME_ID = "PROCESS_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, Process obj, long sysUserID) throws Exception {
		int idx = 1;
		// The new ID comes from getTableNextID and is set on obj only after the insert runs, so a
		// failed insert leaves obj's ID as it was.
		long id = getTableNextID(con, "PROCESS");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getLogFileName());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, Process obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getLogFileName());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, Process obj) throws Exception {
		// Reads columns in LOAD order; a missing row raises NO_DATA_FOUND, and the result set is
		// closed even then.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setDescription(rs.getString(idx++));
			obj.setLogFileName(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

}
