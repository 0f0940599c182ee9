/*
 * Maps WebUserSearchSettings objects, one VALUE string per web user, page and property, to
 * WEBUSERSEARCHSETTINGS rows for the inherited PersistenceDelegate, binding columns by position in
 * the order of the constructor's SQL. A missing web user is written as SQL NULL and read back as
 * null. Looking up a setting takes two steps: selectOne finds the key for a where fragment, then
 * the inherited loadInfo reads the whole row.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebUserSearchSettings;
import obvatia.bl.customer.WEBUser;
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
 * The search settings of the web users per page and property.
 */
@Repository
public class PDWebUserSearchSettings extends PersistenceDelegate<WebUserSearchSettings> implements IPDWebUserSearchSettings {

	public PDWebUserSearchSettings() {
		CREATE = "insert into WEBUSERSEARCHSETTINGS (WEBUSERSEARCHSETTINGS_ID, VALUE, WEBUSER_ID, PAGE, PROPERTY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select VALUE, WEBUSER_ID, PAGE, PROPERTY, SYSTEMUSER_ID, TIMESTAMP from WEBUSERSEARCHSETTINGS where WEBUSERSEARCHSETTINGS_ID = ? ";
		STORE = "update WEBUSERSEARCHSETTINGS set VALUE = ?, WEBUSER_ID = ?, PAGE = ?, PROPERTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBUSERSEARCHSETTINGS_ID = ? ";
		REMOVE = "delete from WEBUSERSEARCHSETTINGS where WEBUSERSEARCHSETTINGS_ID = ? ";
		TABLENAME = "WEBUSERSEARCHSETTINGS";
		TABLENAME_ID = "WEBUSERSEARCHSETTINGS_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, WebUserSearchSettings obj, long sysUserID) throws Exception {
		int idx = 1;
		// The new key is drawn before the insert, and the object receives it only after execute
		// succeeds.
		long id = getTableNextID(con, "WEBUSERSEARCHSETTINGS");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getValue());
		// A null web user becomes SQL NULL, and loadInfo turns it back into null through wasNull.
		if (obj.getWebUser() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWebUser().getID());
		stmt.setString(idx++, obj.getPage());
		stmt.setString(idx++, obj.getProperty());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, WebUserSearchSettings obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getValue());
		if (obj.getWebUser() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWebUser().getID());
		stmt.setString(idx++, obj.getPage());
		stmt.setString(idx++, obj.getProperty());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		// An update that matches no row with this key raises an SQLException with vendor code
		// NO_DATA_FOUND.
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, WebUserSearchSettings obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			// getLong returns 0 for NULL, so the web user column that follows is checked with
			// wasNull before a WEBUser is built.
			obj.setValue(rs.getString(idx++));
			{ long id = rs.getLong(idx++); obj.setWebUser(rs.wasNull() ? null : new WEBUser(id)); }
			obj.setPage(rs.getString(idx++));
			obj.setProperty(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The where fragment becomes part of the SQL text, and each value is bound with setObject to
	 * the placeholder of the same position, counting from 1.
	 */
	private WebUserSearchSettings selectOne(Transaction trans, String where, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The key remains -1 when nothing matches, and any key below zero makes the method return
		// null.
		long id = -1;
		try {
			stmt = trans.getConnection().prepareStatement("select WEBUSERSEARCHSETTINGS_ID from WEBUSERSEARCHSETTINGS where " + where);
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			rs = stmt.executeQuery();
			// Only the first matching row counts; without an ORDER BY, the database decides which
			// row comes first when several match.
			if (rs.next())
				id = rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (id < 0)
			return null;
		WebUserSearchSettings obj = new WebUserSearchSettings(id);
		// The full row is read by a separate LOAD query once the lookup statement is closed.
		loadInfo(trans, obj);
		return obj;
	}

	/**
	 * The search setting of the web user for the property on the page, or null when there is none.
	 */
	public WebUserSearchSettings getByWebUserIDPageAndProperty(Transaction trans, long webUserID, String page, String property) throws ServerArchipelException {
		// Three placeholders, three values, e.g. user 7, page "orders" and property "status" bind
		// as Long 7, "orders" and "status".
		return selectOne(trans, "WEBUSER_ID = ? and PAGE = ? and PROPERTY = ?", Long.valueOf(webUserID), page, property);
	}

}
