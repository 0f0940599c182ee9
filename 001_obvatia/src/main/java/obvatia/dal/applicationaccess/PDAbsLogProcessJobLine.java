/*
 * Persists the message lines of process log job parts in ABSLOGPROCESSJOBLINE, each with a
 * priority, a message and an optional part link. The constructor sets the base delegate's SQL, and
 * create, store and loadInfo follow its column order. createInfo inserts through a statement held
 * by AbsLogProcessJobLineSingleton instead of going through a new statement per line.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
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
 * The message lines of a part of a job of the process log.
 */
@Repository
public class PDAbsLogProcessJobLine extends PersistenceDelegate<AbsLogProcessJobLine> implements IPDAbsLogProcessJobLine {

	public PDAbsLogProcessJobLine() {
		CREATE = "insert into ABSLOGPROCESSJOBLINE (ABSLOGPROCESSJOBLINE_ID, PRIORITY, ABSLOGPROCESSJOBPART_ID, MESSAGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select PRIORITY, ABSLOGPROCESSJOBPART_ID, MESSAGE, SYSTEMUSER_ID, TIMESTAMP from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBLINE_ID = ? ";
		STORE = "update ABSLOGPROCESSJOBLINE set PRIORITY = ?, ABSLOGPROCESSJOBPART_ID = ?, MESSAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ABSLOGPROCESSJOBLINE_ID = ? ";
		REMOVE = "delete from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBLINE_ID = ? ";
		TABLENAME = "ABSLOGPROCESSJOBLINE";
		TABLENAME_ID = "ABSLOGPROCESSJOBLINE_ID";
	}

	/**
	 * Inserts the line through the statement kept open on the logging connection.
	 */
	@Override
	public long createInfo(Transaction trans, AbsLogProcessJobLine obj) throws ServerArchipelException {
		// One singleton holds the statement for every caller, so line creation is serialized on
		// it; getTableNextID and the insert both run under that lock.
		AbsLogProcessJobLineSingleton singleton = AbsLogProcessJobLineSingleton.getInstance();
		try {
			synchronized (singleton) {
				Connection con = trans.getConnection();
				return create(con, singleton.getDBLoggingStatement(con, CREATE), obj, trans.getSysUserID());
			}
		} catch (Exception e) {
			// Any failure drops the shared statement, so the next line does not reuse it in
			// whatever state the failure left it.
			singleton.closeDBLoggingStatement();
			handleWriteException(e);
		}
		// Reached only if handleWriteException returns without throwing; 0 then stands for no line
		// created.
		return 0;
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, AbsLogProcessJobLine obj, long sysUserID) throws Exception {
		int idx = 1;
		// The ID is taken first and set on obj only after the insert has run.
		long id = getTableNextID(con, "ABSLOGPROCESSJOBLINE");
		stmt.setLong(idx++, id);
		stmt.setInt(idx++, obj.getPriority());
		if (obj.getAbsLogProcessJobPart() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getAbsLogProcessJobPart().getID());
		stmt.setString(idx++, obj.getMessage());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP is the current time, not a value carried by obj.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, AbsLogProcessJobLine obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setInt(idx++, obj.getPriority());
		if (obj.getAbsLogProcessJobPart() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getAbsLogProcessJobPart().getID());
		stmt.setString(idx++, obj.getMessage());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The ID is bound last to fill the where clause after the five set columns.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero rows means no line has this ID, reported as an SQLException with vendor code
		// NO_DATA_FOUND.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, AbsLogProcessJobLine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// wasNull tells a NULL part link apart from ID 0, which getLong also returns for NULL.
			int idx = 1;
			obj.setPriority(rs.getInt(idx++));
			{ long id = rs.getLong(idx++); obj.setAbsLogProcessJobPart(rs.wasNull() ? null : new AbsLogProcessJobPart(id)); }
			obj.setMessage(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

}
