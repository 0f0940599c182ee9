/*
 * Reads and writes the flexible characteristic values stored in DIALOGFLEXFIELDS for one entity
 * within one dialog. The constructor passes the insert, update and delete SQL to the superclass
 * and also assigns them to the inherited statement fields. create and store both go through
 * createOrStore, which binds parameters in column order; the insert form first draws a new ID and
 * binds it. loadAll turns a dialog code into its ID, reads that entity's rows and loads each
 * characteristic to learn its datatype, which decides the single value column placed in the
 * FlexObject. removeAll deletes every row for an entity and dialog pair.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.FlexObject;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDCharacteristic;
import obvatia.dal.garment.IPDCharacteristicPredefValue;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDDialogFlexFields extends PDPOChild<DialogFlexFields> implements IPDDialogFlexFields {

	/**
	 * loadAll calls this for every row to fill the characteristic and its datatype, so it must be
	 * non-null before loadAll runs.
	 */
	private IPDCharacteristic pdCharacteristic;
	/**
	 * Used only for datatype 5 rows whose predefined-value ID is above zero.
	 */
	private IPDCharacteristicPredefValue pdCharacteristicPredefValue;

	/**
	 * Constructs a PDDialogFlexFields
	 */
	public PDDialogFlexFields() {
		// The same SQL strings go to the superclass and to the statement fields, so the two always
		// stay the same.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		// The lock query differs by database server, as getLockAndGetUpdateInfo shows.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	private static String getSQLSelectAll()
	{
		return 
				" SELECT DIALOGFLEXFIELD_ID,\r\n" + 
				"       DIALOG_ID,\r\n" + 
				"       ENTITY_ID,\r\n" + 
				"       CHARACTERISTIC_ID,\r\n" + 
				"       NUMBERVALUE,\r\n" + 
				"       STRINGVALUE,\r\n" + 
				"       DATEVALUE,\r\n" + 
				"       CHARACTERISTICPREDEFVALUE_ID,\r\n" + 
				"       SYSTEMUSER_ID,\r\n" + 
				"       TIMESTAMP\r\n" + 
				"  FROM DIALOGFLEXFIELDS\r\n" + 
				" WHERE 0=0"; 
	}
	/**
	 * The ten placeholders follow the column list; on insert createOrStore binds
	 * DIALOGFLEXFIELD_ID first.
	 */
	private static String getSQLInsert() {
		return " INSERT INTO DIALOGFLEXFIELDS "
				+ " (DIALOGFLEXFIELD_ID, DIALOG_ID, ENTITY_ID, CHARACTERISTIC_ID, NUMBERVALUE, STRINGVALUE, DATEVALUE, CHARACTERISTICPREDEFVALUE_ID, SYSTEMUSER_ID, TIMESTAMP ) "
				+ " VALUES ( " + getParams(10) + " )";
	}

	/**
	 * The row ID is the last placeholder, so createOrStore binds it after the timestamp when
	 * storing.
	 */
	private static String getSQLUpdate() {
		return " UPDATE DIALOGFLEXFIELDS "
				+ " SET "
				+ " DIALOG_ID = ?, ENTITY_ID = ?, CHARACTERISTIC_ID = ?, NUMBERVALUE = ?, STRINGVALUE = ?, DATEVALUE = ?, CHARACTERISTICPREDEFVALUE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where DIALOGFLEXFIELD_ID = ? ";
	}

	/**
	 * Rows are matched by entity and dialog, not by row ID, so one call clears all flex fields of
	 * an entity in a dialog; removeAll binds the entity first and the dialog second.
	 */
	private static String getSQLDelete() {
		return " delete from DIALOGFLEXFIELDS where ENTITY_ID = ? and  DIALOG_ID = ?";
	}

	/**
	 * Oracle uses FOR UPDATE; other servers use the holdlock and rowlock table hints, so the row
	 * stays locked until the transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		if (isOracleServer()) {
			return " select SYSTEMUSER_ID, TIMESTAMP from DIALOGFLEXFIELDS where DIALOGFLEXFIELD_ID = ? for update ";
		}

		return " select SYSTEMUSER_ID, TIMESTAMP from DIALOGFLEXFIELDS with (holdlock,rowlock) where DIALOGFLEXFIELD_ID = ? ";
	}


	/**
	 * Passes a null dialog code, so the dialog ID comes from whatever getIDByCode returns for
	 * null.
	 */
	public ArrayList<DialogFlexFields> loadAll(Transaction trans, long parentID) throws ServerArchipelException {
		return loadAll(trans, parentID, null);
	}

	@Override
	public ArrayList<DialogFlexFields> loadAll(Transaction trans, long parentID, String dialogCode)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList objectList = null;

		try {
			// Looks up DIALOG_ID in DIALOGS where CODE equals dialogCode; the result filters the
			// query and becomes each row's Dialogs reference.
			long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", dialogCode);
			String strSelect =

			"SELECT DFF.DIALOGFLEXFIELD_ID,\r\n" + 
			"       DFF.CHARACTERISTIC_ID,\r\n" + 
			"       DFF.NUMBERVALUE,\r\n" + 
			"       DFF.STRINGVALUE,\r\n" + 
			"       DFF.DATEVALUE,\r\n" + 
			"       DFF.CHARACTERISTICPREDEFVALUE_ID,\r\n" + 
			"       DFF.SYSTEMUSER_ID,\r\n" + 
			"       DFF.TIMESTAMP\r\n" + 
			"  FROM DIALOGFLEXFIELDS DFF\r\n" + 
			" WHERE DFF.ENTITY_ID = ? \r\n" + 
			"   AND DFF.DIALOG_ID = ? ";

			stmtLoadAll = con.prepareStatement(strSelect);
			stmtLoadAll.setLong(1, parentID);
			stmtLoadAll.setLong(2, dialogID);
			rs = stmtLoadAll.executeQuery();
			// The fetch size is used only as the list's starting capacity.
			objectList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				// The counter follows the SELECT list, so the reads below must stay in that column
				// order.
				byte column = 1;
				long id = rs.getLong(column++);

				DialogFlexFields dff = new DialogFlexFields(id);
				dff.setDialog(new Dialogs(dialogID));
				dff.setEntityID(parentID);
				dff.setCharacteristic(new Characteristic(rs.getLong(column++)));

				// The characteristic has to be loaded before its datatype is read on the next
				// lines.
				pdCharacteristic.loadInfo(trans, dff.getCharacteristic());

				FlexObject fo = new FlexObject();
				dff.setFlexObject(fo);
				dff.getFlexObject().setDatatype(dff.getCharacteristic().getDatatype());
				// All four value columns are read whatever the datatype, so the counter reaches
				// SYSTEMUSER_ID at column 7 and TIMESTAMP at column 8.
				double numberValue = rs.getDouble(column++);
				String stringValue = rs.getString(column++);
				java.sql.Date dateValue = rs.getDate(column++);
				long characteristicPredefValueID = rs.getLong(column++);
				// Datatype 1 takes the number, 2 the string, 3 the date and 5 a predefined value.
				// Any other datatype leaves the value unset. For example, a datatype 2 row with
				// STRINGVALUE 'red' gets 'red', and its NUMBERVALUE is ignored.
				if (dff.getFlexObject().getDatatype() == 1) {
					dff.getFlexObject().setValue(numberValue);
				} else if (dff.getFlexObject().getDatatype() == 2) {
					dff.getFlexObject().setValue(stringValue);
				} else if (dff.getFlexObject().getDatatype() == 3) {
					dff.getFlexObject().setValue(dateValue);
				} else if (dff.getFlexObject().getDatatype() == 5) {
					CharacteristicPredefValue cpv = new CharacteristicPredefValue(characteristicPredefValueID);
					dff.getFlexObject().setValue(cpv);
					// A NULL column reads as 0, which gives an empty CharacteristicPredefValue
					// with no lookup.
					if (characteristicPredefValueID > 0) {
						pdCharacteristicPredefValue.loadInfo(trans, cpv);
					}
				}
				dff.setSystemUserID(rs.getLong(column++));
				dff.setTimestamp(rs.getTimestamp(column++));

				objectList.add(dff);
			}
		} catch (Exception e) {
			// If the handler returns without throwing, the method returns a null or partly filled
			// list.
			ExceptionHandlerServer.handle(e);
		} finally {

			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return objectList;
	}

	/**
	 * The parent of a flex field is its entity ID.
	 */
	protected long getParentID(PersistentObject po) {
		DialogFlexFields dff = (DialogFlexFields) po;
		return dff.getEntityID();
	}

	protected String getErrorMessage(PersistentObject po) {
		return null;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, DialogFlexFields po, long sysUserID) throws Exception {
		return createOrStore(stmt.getConnection(), stmt, po, sysUserID, true);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, DialogFlexFields po, long sysUserID) throws Exception {

		createOrStore(stmt.getConnection(), stmt, po, sysUserID, false);
	}

	public long createOrStore(Connection conn
			, PreparedStatement stmt
			, PersistentObject po
			, long sysUserID
			, boolean createOperation) throws Exception {
		// On store, id stays 0, and that value is returned.
		long id = 0L;
		int index = 1;
		DialogFlexFields dff = (DialogFlexFields) po;
		if (createOperation) {
			try {
				id = getTableNextID(conn, "DIALOGFLEXFIELDS");
			} catch (Exception ex) {
				// The original exception is replaced by a message from the resource bundle.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The new ID is written back to the object before it is bound as parameter 1.
			dff.setID(id);
			stmt.setLong(1, dff.getID());
			index++;
		}

		// getDialog and getCharacteristic must be non-null here.
		stmt.setLong(index++, dff.getDialog().getID());
		stmt.setLong(index++, dff.getEntityID());
		stmt.setLong(index++, dff.getCharacteristic().getID());

		// A number is written only when it is not zero. So 0 is
		// stored as NULL and read back as 0.0.
		if (dff.getFlexObject().getDatatype() == 1 && dff.getFlexObject().getValue() != null
				&& (Double)dff.getFlexObject().getValue() != 0) {
			stmt.setDouble(index++, (Double) dff.getFlexObject().getValue());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		// Empty strings are also stored as NULL, and getString reads them back as null.
		if (dff.getFlexObject().getDatatype() == 2 && dff.getFlexObject().getValue() != null
				&& !dff.getFlexObject().getValue().equals( "")) {
			stmt.setString(index++, (String) dff.getFlexObject().getValue());
		} else {
			stmt.setNull(index++, Types.VARCHAR);
		}
		// For datatype 3 the value must be a java.sql.Date, or the cast fails.
		if (dff.getFlexObject().getDatatype() == 3 && dff.getFlexObject().getValue() != null) {
			stmt.setDate(index++, (java.sql.Date) dff.getFlexObject().getValue());
		} else {
			stmt.setNull(index++, Types.DATE);
		}
		if (dff.getFlexObject().getDatatype() == 5 && dff.getFlexObject().getValue() != null) {
			stmt.setLong(index++, ((CharacteristicPredefValue) dff.getFlexObject().getValue()).getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is the current time, not the one held on the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation)
			stmt.setLong(index++, dff.getID());

		int rows = stmt.executeUpdate();
		// Only updates are checked: an update that matches no row raises a NO_DATA_FOUND
		// SQLException.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return id;

	}

	@Override
	public void removeAll(Transaction trans, long entityID, long dialogID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, entityID);
			stmt.setLong(2, dialogID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
