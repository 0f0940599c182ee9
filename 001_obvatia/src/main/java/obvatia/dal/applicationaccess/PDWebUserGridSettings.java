/*
 * Maps WebUserGridSettings objects, one VALUE string per web user and page, to WEBUSERGRIDSETTINGS
 * rows for the inherited PersistenceDelegate, binding columns by position in the order of the
 * constructor's SQL. A missing web user is written as SQL NULL and read back as null. Looking up
 * settings by web user and page takes two steps: selectOne finds the key, then the inherited
 * loadInfo reads the full row.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebUserGridSettings;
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
 * The grid settings of the web users per page.
 */
@Repository
public class PDWebUserGridSettings extends PersistenceDelegate<WebUserGridSettings> implements IPDWebUserGridSettings {

	public PDWebUserGridSettings() {
		CREATE = "insert into WEBUSERGRIDSETTINGS (WEBUSERGRIDSETTINGS_ID, VALUE, WEBUSER_ID, PAGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select VALUE, WEBUSER_ID, PAGE, SYSTEMUSER_ID, TIMESTAMP from WEBUSERGRIDSETTINGS where WEBUSERGRIDSETTINGS_ID = ? ";
		STORE = "update WEBUSERGRIDSETTINGS set VALUE = ?, WEBUSER_ID = ?, PAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBUSERGRIDSETTINGS_ID = ? ";
		REMOVE = "delete from WEBUSERGRIDSETTINGS where WEBUSERGRIDSETTINGS_ID = ? ";
		TABLENAME = "WEBUSERGRIDSETTINGS";
		TABLENAME_ID = "WEBUSERGRIDSETTINGS_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, WebUserGridSettings obj, long sysUserID) throws Exception {
		int idx = 1;
		// The key is drawn before the insert and set on the object only once the insert has
		// succeeded.
		long id = getTableNextID(con, "WEBUSERGRIDSETTINGS");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getValue());
		// A null web user becomes SQL NULL, and loadInfo turns it back into null through wasNull.
		if (obj.getWebUser() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWebUser().getID());
		stmt.setString(idx++, obj.getPage());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, WebUserGridSettings obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getValue());
		if (obj.getWebUser() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWebUser().getID());
		stmt.setString(idx++, obj.getPage());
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
	public void loadInfo(Connection con, PreparedStatement stmt, WebUserGridSettings obj) throws Exception {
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
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The where fragment is pasted into the SQL text and its placeholders are bound from values in
	 * order with setObject, so the number of values must match the number of ? marks in the
	 * fragment.
	 */
	private WebUserGridSettings selectOne(Transaction trans, String where, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The key stays -1 when no row matches, and any key below zero leads to a null result.
		long id = -1;
		try {
			stmt = trans.getConnection().prepareStatement("select WEBUSERGRIDSETTINGS_ID from WEBUSERGRIDSETTINGS where " + where);
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			rs = stmt.executeQuery();
			// Only the first row is used; the query has no ORDER BY, so when several rows match,
			// which one is taken is up to the database.
			if (rs.next())
				id = rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (id < 0)
			return null;
		WebUserGridSettings obj = new WebUserGridSettings(id);
		// A second query, LOAD, fills the object after the lookup statement has been closed.
		loadInfo(trans, obj);
		return obj;
	}

	/**
	 * The grid settings of the web user on the page, or null when there are none.
	 */
	public WebUserGridSettings getByWebUserIDAndPage(Transaction trans, long webUserID, String page) throws ServerArchipelException {
		// For example, user 7 on page "orders" binds Long 7 and "orders" to the two placeholders
		// of the fragment.
		return selectOne(trans, "WEBUSER_ID = ? and PAGE = ?", Long.valueOf(webUserID), page);
	}

}
