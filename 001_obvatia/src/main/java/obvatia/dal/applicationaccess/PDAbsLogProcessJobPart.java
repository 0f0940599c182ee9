/*
 * Persists the parts of process log jobs in ABSLOGPROCESSJOBPART, each naming a process and
 * optionally linking to its job. The constructor sets the base delegate's SQL, and create, store
 * and loadInfo bind and read the columns in that same order. Lines in ABSLOGPROCESSJOBLINE point
 * at these parts through ABSLOGPROCESSJOBPART_ID.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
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
 * The parts of a job of the process log.
 */
@Repository
public class PDAbsLogProcessJobPart extends PersistenceDelegate<AbsLogProcessJobPart> implements IPDAbsLogProcessJobPart {

	public PDAbsLogProcessJobPart() {
		CREATE = "insert into ABSLOGPROCESSJOBPART (ABSLOGPROCESSJOBPART_ID, ABSLOGPROCESSJOB_ID, PROCESSNAME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select ABSLOGPROCESSJOB_ID, PROCESSNAME, SYSTEMUSER_ID, TIMESTAMP from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOBPART_ID = ? ";
		STORE = "update ABSLOGPROCESSJOBPART set ABSLOGPROCESSJOB_ID = ?, PROCESSNAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ABSLOGPROCESSJOBPART_ID = ? ";
		REMOVE = "delete from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOBPART_ID = ? ";
		TABLENAME = "ABSLOGPROCESSJOBPART";
		TABLENAME_ID = "ABSLOGPROCESSJOBPART_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, AbsLogProcessJobPart obj, long sysUserID) throws Exception {
		int idx = 1;
		// The ID comes from getTableNextID before the insert and is set on obj only once execute
		// has succeeded.
		long id = getTableNextID(con, "ABSLOGPROCESSJOBPART");
		stmt.setLong(idx++, id);
		// A missing job is stored as a NUMERIC NULL rather than failing.
		if (obj.getAbsLogProcessJob() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getAbsLogProcessJob().getID());
		stmt.setString(idx++, obj.getProcessName());
		stmt.setLong(idx++, sysUserID);
		// SYSTEMUSER_ID is the caller's user and TIMESTAMP the current time, whatever obj holds.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, AbsLogProcessJobPart obj, long sysUserID) throws Exception {
		int idx = 1;
		if (obj.getAbsLogProcessJob() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getAbsLogProcessJob().getID());
		stmt.setString(idx++, obj.getProcessName());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The ID is bound fifth, after the four set columns, for the where clause.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// No matching row is reported as an SQLException with vendor code NO_DATA_FOUND.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, AbsLogProcessJobPart obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// A NULL job link comes back as null, checked with wasNull since getLong reads NULL as
			// 0.
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setAbsLogProcessJob(rs.wasNull() ? null : new AbsLogProcessJob(id)); }
			obj.setProcessName(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

}
