/*
 * Reads and removes plant flag options in table PLANTFLAGOPTIONS, filling FlagOptions objects
 * through readData, which loadInfo and getCollection both use over the shared COLUMNS list. The
 * delegate is typed on PersistentObject, so loadInfo fills only the user and time of objects that
 * are not FlagOptions. getCollection builds its where clause from the selection criteria, and
 * getDBColumnByProperty turns the property PLANT into its column.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.FlagOptions;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the flag options of one plant (table PLANTFLAGOPTIONS), which override the
 * general flag options per dialog; read as FlagOptions.
 */
@Repository
public final class PDPlantFlagOptions extends PersistenceDelegate<PersistentObject> implements IPDPlantFlagOptions {

	/**
	 * readData and the fixed indexes 8 and 9 in loadInfo depend on this column order; the trailing
	 * space separates the list from the from keyword.
	 */
	private static final String COLUMNS = "PLANTFLAGOPTIONS_ID, CONFIRM, DIALOG_ID, REMOVE, SHOW, ASKACCEPT, SELECTABLE, SYSTEMUSER_ID, TIMESTAMP ";

	public PDPlantFlagOptions() {
		// Besides the table and key names, only the load and remove statements are set here.
		TABLENAME = "PLANTFLAGOPTIONS";
		TABLENAME_ID = "PLANTFLAGOPTIONS_ID";
		LOAD = "select " + COLUMNS + "from PLANTFLAGOPTIONS where PLANTFLAGOPTIONS_ID = ?";
		REMOVE = "delete from PLANTFLAGOPTIONS where PLANTFLAGOPTIONS_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PersistentObject obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			if (obj instanceof FlagOptions) {
				readData(rs, (FlagOptions) obj);
			} else {
				obj.setSystemUserID(rs.getLong(8));
				obj.setTimestamp(rs.getTimestamp(9));
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	private void readData(ResultSet rs, FlagOptions obj) throws SQLException {
		int col = 2;
		// Y means true; any other value, NULL included, means false.
		obj.setConfirm("Y".equals(rs.getString(col++)));
		long dialogsID = rs.getLong(col++);
		// NULL and 0 both mean no dialog.
		obj.setDialogs((rs.wasNull() || dialogsID == 0) ? null : new Dialogs(dialogsID));
		obj.setRemove("Y".equals(rs.getString(col++)));
		obj.setShow("Y".equals(rs.getString(col++)));
		obj.setAskAccept("Y".equals(rs.getString(col++)));
		obj.setSelectable("Y".equals(rs.getString(col++)));
		obj.setSystemUserID(rs.getLong(col++));
		obj.setTimestamp(rs.getTimestamp(col++));
	}

	/**
	 * The criteria field PLANT names the plant's key column.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if ("PLANT".equals(property)) {
			return "PLANT_ID";
		}
		// Every other property passes through unchanged as a column name.
		return property;
	}

	/**
	 * The plant flag options that the criteria select, as FlagOptions.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {
			String sqlWhere = getSQLWhere(sc);
			// Without criteria the where clause is null, so every row is read and no variables are
			// bound; rows come back in ID order.
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + "from PLANTFLAGOPTIONS" + (sqlWhere != null ? " where " + sqlWhere : "")
					+ " order by PLANTFLAGOPTIONS_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID in column 1 makes the object, and readData fills the rest from column 2.
				FlagOptions fo = new FlagOptions(rs.getLong(1));
				readData(rs, fo);
				result.add(fo);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
