/*
 * Maps WebUserDialog objects to WEBUSERDIALOG rows for the inherited PersistenceDelegate, which
 * runs the constructor's CREATE, LOAD, STORE and REMOVE strings through create, loadInfo and
 * store. Parameters and columns are bound by position in the order those strings list them. A
 * missing menu dialog is stored as SQL NULL and read back as null. deleteWebUserDialog removes a
 * grant by user and dialog rather than by key.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.bl.applicationaccess.WebUserDialog;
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
 * The dialogs of the web menu that each web user may open.
 */
@Repository
public class PDWebUserDialog extends PersistenceDelegate<WebUserDialog> implements IPDWebUserDialog {

	public PDWebUserDialog() {
		CREATE = "insert into WEBUSERDIALOG (WEBUSERDIALOG_ID, WEBUSER_ID, WEBMENUDIALOG_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select WEBUSER_ID, WEBMENUDIALOG_ID, SYSTEMUSER_ID, TIMESTAMP from WEBUSERDIALOG where WEBUSERDIALOG_ID = ? ";
		STORE = "update WEBUSERDIALOG set WEBUSER_ID = ?, WEBMENUDIALOG_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBUSERDIALOG_ID = ? ";
		REMOVE = "delete from WEBUSERDIALOG where WEBUSERDIALOG_ID = ? ";
		TABLENAME = "WEBUSERDIALOG";
		TABLENAME_ID = "WEBUSERDIALOG_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, WebUserDialog obj, long sysUserID) throws Exception {
		int idx = 1;
		// The key is drawn before the insert and set on the object only after the insert succeeds.
		long id = getTableNextID(con, "WEBUSERDIALOG");
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, obj.getWebUserID());
		// A null menu dialog becomes SQL NULL, and loadInfo restores it as null through wasNull.
		if (obj.getWebMenuDialog() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWebMenuDialog().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, WebUserDialog obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setLong(idx++, obj.getWebUserID());
		if (obj.getWebMenuDialog() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWebMenuDialog().getID());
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
	public void loadInfo(Connection con, PreparedStatement stmt, WebUserDialog obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			// getLong returns 0 for NULL, so the menu dialog column that follows is checked with
			// wasNull right after it is read.
			obj.setWebUserID(rs.getLong(idx++));
			{ long id = rs.getLong(idx++); obj.setWebMenuDialog(rs.wasNull() ? null : new WebMenuDialog(id)); }
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Takes the dialog of the web menu away from the web user.
	 */
	public void deleteWebUserDialog(Transaction trans, long webUserID, long webMenuDialogID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("delete from WEBUSERDIALOG where WEBUSER_ID = ? and WEBMENUDIALOG_ID = ?");
			stmt.setLong(1, webUserID);
			stmt.setLong(2, webMenuDialogID);
			// Every row with this user and dialog is deleted; when none exists the call changes
			// nothing and reports no error.
			stmt.executeUpdate();
		} catch (SQLException e) {
			// Only SQLException is caught here and passed to ExceptionHandlerServer.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

}
