/*
 * Maps FlagOptions to the FLAGOPTIONS table and finds the flag options that belong to a dialog.
 * The four boolean flags are kept as "Y"/"N" strings and the dialog as a nullable DIALOGS_ID.
 * create, store and loadInfo bind or read the columns in the order of the SQL set in the
 * constructor. getFlagsForDialog finds the IDs by dialog code and loads each one through the
 * inherited loadInfo, and getFlagsForMultipleDialogs repeats that for each code.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.HashMap;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.FlagOptions;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of flag options (table FLAGOPTIONS).
 */
@Repository
public final class PDFlagOptions extends PersistenceDelegate<FlagOptions> implements IPDFlagOptions {

	public PDFlagOptions() {
		CREATE = "insert into FLAGOPTIONS (FLAGOPTIONS_ID, CONFIRM, DIALOGS_ID, REMOVE, SHOW, ASKACCEPT, SELECTABLE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update FLAGOPTIONS set CONFIRM = ?, DIALOGS_ID = ?, REMOVE = ?, SHOW = ?, ASKACCEPT = ?, SELECTABLE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLAGOPTIONS_ID = ?";
		LOAD = "select FLAGOPTIONS_ID, CONFIRM, DIALOGS_ID, REMOVE, SHOW, ASKACCEPT, SELECTABLE, SYSTEMUSER_ID, TIMESTAMP from FLAGOPTIONS where FLAGOPTIONS_ID = ?";
		REMOVE = "delete from FLAGOPTIONS where FLAGOPTIONS_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, FlagOptions obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "FLAGOPTIONS");
		int col = 1;
		stmt.setLong(col++, id);
		// Booleans are written as "Y" or "N"; loadInfo reads back true only for "Y".
		stmt.setString(col++, obj.isConfirm() ? "Y" : "N");
		// A missing dialog is stored as a NULL DIALOGS_ID.
		if (obj.getDialogs() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDialogs().getID());
		}
		stmt.setString(col++, obj.isRemove() ? "Y" : "N");
		stmt.setString(col++, obj.isShow() ? "Y" : "N");
		stmt.setString(col++, obj.isAskAccept() ? "Y" : "N");
		stmt.setString(col++, obj.isSelectable() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, FlagOptions obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.isConfirm() ? "Y" : "N");
		if (obj.getDialogs() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDialogs().getID());
		}
		stmt.setString(col++, obj.isRemove() ? "Y" : "N");
		stmt.setString(col++, obj.isShow() ? "Y" : "N");
		stmt.setString(col++, obj.isAskAccept() ? "Y" : "N");
		stmt.setString(col++, obj.isSelectable() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The ID fills the where clause, the ninth and last placeholder.
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means the ID is gone, which is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, FlagOptions obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setConfirm("Y".equals(rs.getString(col++)));
			long dialogsID = rs.getLong(col++);
			// Both SQL NULL and an ID of 0 give no dialog. getLong yields 0 for NULL, so wasNull
			// has to follow it directly.
			obj.setDialogs((rs.wasNull() || dialogsID == 0) ? null : new Dialogs(dialogsID));
			// Any value other than "Y", including NULL, reads as false.
			obj.setRemove("Y".equals(rs.getString(col++)));
			obj.setShow("Y".equals(rs.getString(col++)));
			obj.setAskAccept("Y".equals(rs.getString(col++)));
			obj.setSelectable("Y".equals(rs.getString(col++)));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The flag options of the dialog with the code.
	 */
	@Override
	public ArrayList<FlagOptions> getFlagsForDialog(Transaction trans, String dialogCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			// Only IDs are selected, joined on DIALOG_ID and ordered by FLAGOPTIONS_ID, so the
			// result order is stable.
			stmt = trans.getConnection().prepareStatement("select FO.FLAGOPTIONS_ID from FLAGOPTIONS FO, DIALOGS D where FO.DIALOGS_ID = D.DIALOG_ID and D.CODE = ? "
					+ "order by FO.FLAGOPTIONS_ID");
			stmt.setString(1, dialogCode);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Objects are loaded only after the query's result set and statement are closed, each
		// through the inherited loadInfo. A dialog code with no flags gives an empty list.
		ArrayList<FlagOptions> result = new ArrayList<FlagOptions>();
		for (Long id : ids) {
			FlagOptions fo = new FlagOptions(id.longValue());
			loadInfo(trans, fo);
			result.add(fo);
		}
		return result;
	}

	/**
	 * The flag options of each of the dialogs, by dialog code.
	 */
	@Override
	public HashMap<String, ArrayList<FlagOptions>> getFlagsForMultipleDialogs(Transaction trans, ArrayList dialogCodes) throws ServerArchipelException {
		HashMap<String, ArrayList<FlagOptions>> result = new HashMap<String, ArrayList<FlagOptions>>();
		// A null list gives an empty map. A repeated code runs the query again and overwrites its
		// entry. A non-String element fails on the cast. A null code matches no row, because CODE
		// = NULL is never true, so it maps to an empty list.
		if (dialogCodes != null) {
			for (Object code : dialogCodes) {
				result.put((String) code, getFlagsForDialog(trans, (String) code));
			}
		}
		return result;
	}
}
