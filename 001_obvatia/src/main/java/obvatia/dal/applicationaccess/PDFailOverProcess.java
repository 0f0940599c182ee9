/*
 * Records which application server runs each scheduled plant process, so the processes of a failed
 * server can be found and released. The key is the plant process's own ID, not a generated one, so
 * there is at most one row per process under that key. The server is an optional reference stored
 * as NULL when absent. removeAllForApplicationServer clears every entry of one server in a single
 * delete.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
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
 * The scheduled processes that an application server of a cluster is running, so that another
 * server can take them over when it fails; the key is the plant process's.
 */
@Repository
public class PDFailOverProcess extends PersistenceDelegate<FailOverProcess> implements IPDFailOverProcess {

	public PDFailOverProcess() {
		// No ID is drawn from getTableNextID here; the row's key is the plant process ID already
		// on the object.
		CREATE = "insert into FAILOVERPROCESS (PLANTPROCESS_ID, APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		LOAD = "select APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP from FAILOVERPROCESS where PLANTPROCESS_ID = ? ";
		STORE = "update FAILOVERPROCESS set APPLICATIONSERVER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPROCESS_ID = ? ";
		REMOVE = "delete from FAILOVERPROCESS where PLANTPROCESS_ID = ? ";
		TABLENAME = "FAILOVERPROCESS";
		TABLENAME_ID = "PLANTPROCESS_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, FailOverProcess obj, long sysUserID) throws Exception {
		int idx = 1;
		// obj must carry the plant process ID before create, because it is written as the key and
		// returned unchanged.
		stmt.setLong(idx++, obj.getID());
		// No application server stores NULL in APPLICATIONSERVER_ID; otherwise it stores the
		// server's ID.
		if (obj.getApplicationServer() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getApplicationServer().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, FailOverProcess obj, long sysUserID) throws Exception {
		int idx = 1;
		if (obj.getApplicationServer() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getApplicationServer().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The plant process ID selects the row in the where clause.
		stmt.setLong(idx++, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, FailOverProcess obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			long id = rs.getLong(idx++);
			// wasNull right after getLong tells a missing server from server ID 0; a present one
			// becomes an ApplicationServer holding only that ID.
			obj.setApplicationServer(rs.wasNull() ? null : new ApplicationServer(id));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Forgets every process the application server was running.
	 */
	public void removeAllForApplicationServer(Transaction trans, long applicationServerID) throws ServerArchipelException {
		// Deletes by APPLICATIONSERVER_ID instead of the key, so every process row of the server
		// goes in one statement, and none is an error.
		removeRecords(trans, "FAILOVERPROCESS", "APPLICATIONSERVER_ID", applicationServerID);
	}

}
