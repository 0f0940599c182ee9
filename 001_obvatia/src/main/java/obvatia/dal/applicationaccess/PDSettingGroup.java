/*
 * Maps setting groups, each a group name and its password, to rows of the SETTINGGROUP table for
 * the PersistenceDelegate base class. The constructor sets the SQL texts that the base class
 * prepares. The create, store and loadInfo methods fill or read the placeholders by position, so
 * column order in the strings and the order of the calls must stay in step. Each write records the
 * acting user and the time.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SettingGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * Groups of the system settings: their name and the password that guards them.
 */
@Repository
public class PDSettingGroup extends PersistenceDelegate<SettingGroup> implements IPDSettingGroup {

	/**
	 * getParams(5) must equal the five columns named in CREATE, ID first.
	 */
	public PDSettingGroup() {
		CREATE = "insert into SETTINGGROUP (SETTINGGROUP_ID, GROUPNAME, PASSWORD, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select GROUPNAME, PASSWORD, SYSTEMUSER_ID, TIMESTAMP from SETTINGGROUP where SETTINGGROUP_ID = ? ";
		STORE = "update SETTINGGROUP set GROUPNAME = ?, PASSWORD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SETTINGGROUP_ID = ? ";
		REMOVE = "delete from SETTINGGROUP where SETTINGGROUP_ID = ? ";
		TABLENAME = "SETTINGGROUP";
		TABLENAME_ID = "SETTINGGROUP_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, SettingGroup obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "SETTINGGROUP");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getGroupName());
		// The password is bound as the plain string the object holds; loadInfo reads it back the
		// same way, unchanged by this class.
		stmt.setString(idx++, obj.getPassword());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// obj gets its new ID only once the insert has run without an exception.
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, SettingGroup obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getGroupName());
		stmt.setString(idx++, obj.getPassword());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		// No updated row means the ID is unknown, reported as NO_DATA_FOUND.
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, SettingGroup obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises NO_DATA_FOUND; only the result set is closed here, the caller's
			// statement stays open.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setGroupName(rs.getString(idx++));
			obj.setPassword(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

}
