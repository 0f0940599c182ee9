/*
 * Maps UHFREADERSTATUS rows to UHFReaderStatus objects and back, one row per status record keyed
 * by UHFREADERSTATUS_ID. The constructor fills the inherited SQL strings, and create, store and
 * loadInfo receive a prepared statement whose parameters and columns they handle in exactly the
 * order of CREATE, STORE and LOAD. findUHFReaderStatus adds a lookup by reader configuration: it
 * finds the row key with its own query, then fills the object through the inherited load.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.bl.uhf.UhfReaderConfiguration;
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
 * The last known status of each UHF reader configuration (1 connected, -1 failed).
 */
@Repository
public class PDUHFReaderStatus extends PersistenceDelegate<UHFReaderStatus> implements IPDUHFReaderStatus {

	public PDUHFReaderStatus() {
		CREATE = "insert into UHFREADERSTATUS (UHFREADERSTATUS_ID, STATUS, UHFREADERCONFIGURATION_ID, STATUSTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select STATUS, UHFREADERCONFIGURATION_ID, STATUSTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP from UHFREADERSTATUS where UHFREADERSTATUS_ID = ? ";
		STORE = "update UHFREADERSTATUS set STATUS = ?, UHFREADERCONFIGURATION_ID = ?, STATUSTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFREADERSTATUS_ID = ? ";
		REMOVE = "delete from UHFREADERSTATUS where UHFREADERSTATUS_ID = ? ";
		TABLENAME = "UHFREADERSTATUS";
		TABLENAME_ID = "UHFREADERSTATUS_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UHFReaderStatus obj, long sysUserID) throws Exception {
		int idx = 1;
		// The key comes from getTableNextID before binding and is written back into obj only after
		// execute returns, so a failed insert leaves obj's ID unchanged.
		long id = getTableNextID(con, "UHFREADERSTATUS");
		stmt.setLong(idx++, id);
		stmt.setInt(idx++, obj.getStatus());
		// A status with no configuration stores SQL NULL in the foreign key, which loadInfo reads
		// back as a null configuration.
		if (obj.getUhfReaderConfiguration() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getUhfReaderConfiguration().getID());
		stmt.setTimestamp(idx++, obj.getStatusTimestamp());
		// SYSTEMUSER_ID and TIMESTAMP come from the sysUserID argument and the JVM clock, not from
		// obj.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UHFReaderStatus obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setInt(idx++, obj.getStatus());
		if (obj.getUhfReaderConfiguration() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getUhfReaderConfiguration().getID());
		stmt.setTimestamp(idx++, obj.getStatusTimestamp());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key binds last because it fills the where clause placeholder after the five set
		// columns.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero updated rows means no row has obj's ID; the SQLException carries NO_DATA_FOUND as
		// its vendor code rather than a message.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UHFReaderStatus obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setStatus(rs.getInt(idx++));
			{ long id = rs.getLong(idx++); obj.setUhfReaderConfiguration(rs.wasNull() ? null : new UhfReaderConfiguration(id)); }
			obj.setStatusTimestamp(rs.getTimestamp(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			// Only the result set is closed here; the statement came from the caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * The status row of the reader configuration, or null when it has none yet.
	 */
	public UHFReaderStatus findUHFReaderStatus(Transaction trans, long uhfReaderConfigurationId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			stmt = trans.getConnection().prepareStatement("select UHFREADERSTATUS_ID from UHFREADERSTATUS where UHFREADERCONFIGURATION_ID = ? ");
			stmt.setLong(1, uhfReaderConfigurationId);
			rs = stmt.executeQuery();
			// If a configuration has several status rows, only the first one returned is used.
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// id stays -1 when no row matched, which yields null; it also stays -1 if
		// ExceptionHandlerServer.handle returns instead of throwing.
		if (id < 0) {
			return null;
		}
		UHFReaderStatus status = new UHFReaderStatus(id);
		load(trans, status);
		return status;
	}

}
