/*
 * Maps LabelPrinter objects to rows of LABELPRINTER and finds the printer a workstation uses for a
 * label layout. The constructor fills the inherited statement texts. create, store and loadInfo
 * bind or read their parameters in exactly the column order of those texts, so a column added to
 * one statement must be added at the same position in the matching method.
 * getConfiguredLabelPrinter looks up a printer ID in LABELPRINTERPERWORKSTATION, then fills the
 * printer through the inherited load.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrintEngine;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.plant.Plant;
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
 * Label printers, and which printer a workstation uses for a label layout.
 */
@Repository
public class PDLabelPrinter extends PersistenceDelegate<LabelPrinter> implements IPDLabelPrinter {

	public PDLabelPrinter() {
		// create binds these eight columns in this order, the new ID first. STORE binds the same
		// fields and ends with the key. LOAD leaves out the key because loadInfo already has it on
		// the object.
		CREATE = "insert into LABELPRINTER (LABELPRINTER_ID, GENERATEPRINTFILE, PRINTDIRECTORY, CODE, PLANT_ID, LABELPRINTENGINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		LOAD = "select GENERATEPRINTFILE, PRINTDIRECTORY, CODE, PLANT_ID, LABELPRINTENGINE_ID, SYSTEMUSER_ID, TIMESTAMP from LABELPRINTER where LABELPRINTER_ID = ? ";
		STORE = "update LABELPRINTER set GENERATEPRINTFILE = ?, PRINTDIRECTORY = ?, CODE = ?, PLANT_ID = ?, LABELPRINTENGINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LABELPRINTER_ID = ? ";
		REMOVE = "delete from LABELPRINTER where LABELPRINTER_ID = ? ";
		TABLENAME = "LABELPRINTER";
		TABLENAME_ID = "LABELPRINTER_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, LabelPrinter obj, long sysUserID) throws Exception {
		int idx = 1;
		// The ID is taken before binding, so it can go into the first parameter and then onto the
		// object once the insert has run.
		long id = getTableNextID(con, "LABELPRINTER");
		stmt.setLong(idx++, id);
		stmt.setInt(idx++, obj.getGeneratePrintFile());
		stmt.setString(idx++, obj.getPrintDirectory());
		stmt.setString(idx++, obj.getCode());
		// A missing plant or engine is written as a NUMERIC null instead of an ID, so either
		// object reference may be null.
		if (obj.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlant().getID());
		if (obj.getLabelPrintEngine() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLabelPrintEngine().getID());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP always holds the server's time at writing, not a value carried by the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, LabelPrinter obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setInt(idx++, obj.getGeneratePrintFile());
		stmt.setString(idx++, obj.getPrintDirectory());
		stmt.setString(idx++, obj.getCode());
		if (obj.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlant().getID());
		if (obj.getLabelPrintEngine() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLabelPrintEngine().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		// Zero rows updated means no row has this object's ID. That is reported as a SQLException
		// with an empty reason and state, carrying ExceptionHandlerServer.NO_DATA_FOUND as its
		// vendor code.
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, LabelPrinter obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// Only the first row is used; no row at all is reported as NO_DATA_FOUND, as in store.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Columns are read by position in the order of LOAD. getLong gives 0 for a NULL
			// column, so the plant and engine reads check wasNull to turn NULL into a null
			// reference rather than an object with ID 0.
			int idx = 1;
			obj.setGeneratePrintFile(rs.getInt(idx++));
			obj.setPrintDirectory(rs.getString(idx++));
			obj.setCode(rs.getString(idx++));
			{ long id = rs.getLong(idx++); obj.setPlant(rs.wasNull() ? null : new Plant(id)); }
			{ long id = rs.getLong(idx++); obj.setLabelPrintEngine(rs.wasNull() ? null : new LabelPrintEngine(id)); }
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The label printer configured for the label layout at the workstation, or null.
	 */
	public LabelPrinter getConfiguredLabelPrinter(Transaction trans, long labelLayoutID, long workstationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 marks that no assignment row was found.
		long id = -1;
		try {
			stmt = trans.getConnection().prepareStatement("select LABELPRINTER_ID from LABELPRINTERPERWORKSTATION where LABELLAYOUT_ID = ? and WORKSTATION_ID = ? ");
			stmt.setLong(1, labelLayoutID);
			stmt.setLong(2, workstationID);
			rs = stmt.executeQuery();
			// When several rows exist for the same layout and workstation, only the first one
			// returned is used.
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// With no assignment the method returns null and no printer query runs.
		if (id < 0) {
			return null;
		}
		LabelPrinter printer = new LabelPrinter(id);
		// The printer is filled through the inherited load in the same transaction, after the
		// lookup statement has been closed in the finally block.
		load(trans, printer);
		return printer;
	}

}
