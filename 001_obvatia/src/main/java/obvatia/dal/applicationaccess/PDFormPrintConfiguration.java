/*
 * Reads and writes the print settings of one configuration row: preview flag, plant printer,
 * workstation printer and number of copies. Binding is shared by create and store through bind,
 * which fills the data columns from a given position and returns the next free one. Load also
 * joins PRINTERPERWORKSTATION to bring back the local printer's name.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.Printer;
import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * How a report of a dialog is printed on a workstation (PrintingEngineManager.hasPrintConfiguration):
 * previewed or not, on which printer (of the plant or of the workstation), in how many copies. It is
 * selected by dialog code, report name and workstation.
 */
@Repository
public class PDFormPrintConfiguration extends PersistenceDelegate<FormPrintConfiguration> implements IPDFormPrintConfiguration {

	public PDFormPrintConfiguration() {
		// Seven placeholders: the key first, then the six columns bind fills.
		CREATE = "insert into FORMPRINTCONFIGURATION (FORMPRINTCONFIGURATION_ID, PREVIEW, PRINTER_ID, PRINTERPERWORKSTATION_ID, NUMBEROFCOPIES, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		// the screens print on the workstation's printer by its name
		LOAD = "select F.PREVIEW, F.PRINTER_ID, F.PRINTERPERWORKSTATION_ID, F.NUMBEROFCOPIES, F.SYSTEMUSER_ID, F.TIMESTAMP, PW.PRINTERNAME from FORMPRINTCONFIGURATION F "
				+ "left join PRINTERPERWORKSTATION PW on PW.PRINTERPERWORKSTATION_ID = F.PRINTERPERWORKSTATION_ID where F.FORMPRINTCONFIGURATION_ID = ? ";
		STORE = "update FORMPRINTCONFIGURATION set PREVIEW = ?, PRINTER_ID = ?, PRINTERPERWORKSTATION_ID = ?, NUMBEROFCOPIES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FORMPRINTCONFIGURATION_ID = ? ";
		REMOVE = "delete from FORMPRINTCONFIGURATION where FORMPRINTCONFIGURATION_ID = ? ";
		TABLENAME = "FORMPRINTCONFIGURATION";
		TABLENAME_ID = "FORMPRINTCONFIGURATION_ID";
	}

	/**
	 * Fills six parameters from idx and returns the next index. Starting at 2 it fills 2 to 7 and
	 * returns 8; starting at 1 it fills 1 to 6 and returns 7, the slot store uses for the key.
	 */
	private int bind(PreparedStatement stmt, int idx, FormPrintConfiguration obj, long sysUserID) throws SQLException {
		stmt.setString(idx++, obj.isPreview() ? "Y" : "N");
		// Either printer may be absent, and each one that is stores SQL NULL in its own column.
		if (obj.getPrinter() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPrinter().getID());
		if (obj.getLocalPrinter() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLocalPrinter().getID());
		stmt.setInt(idx++, obj.getNumberOfCopies());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, FormPrintConfiguration obj, long sysUserID) throws Exception {
		long id = getTableNextID(con, "FORMPRINTCONFIGURATION");
		stmt.setLong(1, id);
		// The key takes position 1, so bind starts at 2; its returned index is not needed because
		// nothing follows.
		bind(stmt, 2, obj, sysUserID);
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, FormPrintConfiguration obj, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, obj, sysUserID);
		// The returned index, 7, is exactly the where-clause placeholder for the key.
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, FormPrintConfiguration obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Columns are read by number in LOAD's order: 1 preview, 2 plant printer, 3
			// workstation printer, 4 copies, 5 user, 6 time, 7 joined printer name.
			obj.setPreview("Y".equals(rs.getString(1)));
			long printerID = rs.getLong(2);
			// wasNull is checked right after each getLong so that a NULL printer column becomes
			// null instead of a printer with ID 0.
			obj.setPrinter(rs.wasNull() ? null : new Printer(printerID));
			long localPrinterID = rs.getLong(3);
			obj.setLocalPrinter(rs.wasNull() ? null : new PrinterPerWorkstation(localPrinterID));
			// The name is set only when a workstation printer exists; without one, the left join
			// gives a NULL name anyway.
			if (obj.getLocalPrinter() != null)
				obj.getLocalPrinter().setPrinterName(rs.getString(7));
			obj.setNumberOfCopies(rs.getInt(4));
			obj.setSystemUserID(rs.getLong(5));
			obj.setTimestamp(rs.getTimestamp(6));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// These three properties map to their columns here, and every other name is left to the
		// base class.
		if ("dialogCode".equals(property))
			return "DIALOGCODE";
		if ("reportName".equals(property))
			return "REPORTNAME";
		if ("workstationID".equals(property))
			return "WORKSTATION_ID";
		return super.getDBColumnByProperty(property);
	}
}
