/*
 * Stores two sound recordings per contact, the contact and the follow-up, as byte columns of
 * CONTACTWAV. Each recording is bound and read whole as a byte array. Writes record the system
 * user and time, and a missing row on store or load is raised as NO_DATA_FOUND.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactWav;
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
 * Sound recordings of contacts.
 */
@Repository
public class PDContactWav extends PersistenceDelegate<ContactWav> implements IPDContactWav {

	public PDContactWav() {
		// Five placeholders cover the key, the two recordings, the user and the time.
		CREATE = "insert into CONTACTWAV (CONTACTWAV_ID, CONTACTWAV, FOLLOWUPWAV, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select CONTACTWAV, FOLLOWUPWAV, SYSTEMUSER_ID, TIMESTAMP from CONTACTWAV where CONTACTWAV_ID = ? ";
		STORE = "update CONTACTWAV set CONTACTWAV = ?, FOLLOWUPWAV = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTWAV_ID = ? ";
		REMOVE = "delete from CONTACTWAV where CONTACTWAV_ID = ? ";
		TABLENAME = "CONTACTWAV";
		TABLENAME_ID = "CONTACTWAV_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, ContactWav obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "CONTACTWAV");
		stmt.setLong(idx++, id);
		// Each recording is passed as a complete array in one call, so its full size is held in
		// memory while the statement runs.
		stmt.setBytes(idx++, obj.getContactWav());
		stmt.setBytes(idx++, obj.getFollowUpWav());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, ContactWav obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setBytes(idx++, obj.getContactWav());
		stmt.setBytes(idx++, obj.getFollowUpWav());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key is bound after the four set columns, matching the where clause of STORE.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ContactWav obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			// getBytes returns the whole column content, or null when the column is SQL NULL, so
			// either recording may come back null.
			obj.setContactWav(rs.getBytes(idx++));
			obj.setFollowUpWav(rs.getBytes(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			// Closing in finally releases the result set also when the row is missing.
			DbUtils.close(rs);
		}
	}

}
