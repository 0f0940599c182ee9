/*
 * Maps printer entries to PRINTERPERWORKSTATION rows, storing the printer name along with the
 * inherited user and timestamp columns. create allocates the ID, store updates by ID and loadInfo
 * reads the row back, each binding by fixed position in the constructor's SQL.
 * getDBColumnByProperty translates bean property names to column names for the inherited query
 * code.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PrinterPerWorkstation;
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
 * The printers set up for a workstation (by the name the workstation knows them under).
 */
@Repository
public class PDPrinterPerWorkstation extends PersistenceDelegate<PrinterPerWorkstation> implements IPDPrinterPerWorkstation {

	public PDPrinterPerWorkstation() {
		CREATE = "insert into PRINTERPERWORKSTATION (PRINTERPERWORKSTATION_ID, PRINTERNAME, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		LOAD = "select PRINTERNAME, SYSTEMUSER_ID, TIMESTAMP from PRINTERPERWORKSTATION where PRINTERPERWORKSTATION_ID = ? ";
		STORE = "update PRINTERPERWORKSTATION set PRINTERNAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRINTERPERWORKSTATION_ID = ? ";
		REMOVE = "delete from PRINTERPERWORKSTATION where PRINTERPERWORKSTATION_ID = ? ";
		TABLENAME = "PRINTERPERWORKSTATION";
		TABLENAME_ID = "PRINTERPERWORKSTATION_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, PrinterPerWorkstation obj, long sysUserID) throws Exception {
		// The ID is allocated before the insert and set on obj only once the insert succeeds.
		long id = getTableNextID(con, "PRINTERPERWORKSTATION");
		stmt.setLong(1, id);
		stmt.setString(2, obj.getPrinterName());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, PrinterPerWorkstation obj, long sysUserID) throws Exception {
		// Positions follow STORE: name, user, timestamp, then the ID for the where clause. Zero
		// updated rows means the ID is unknown and is raised as NO_DATA_FOUND.
		stmt.setString(1, obj.getPrinterName());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, PrinterPerWorkstation obj) throws Exception {
		// LOAD returns at most one row; no row is raised as NO_DATA_FOUND, and the result set is
		// closed in either case.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			obj.setPrinterName(rs.getString(1));
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these two property names are mapped here. workstation maps to WORKSTATION_ID, a
		// column that create and store do not write, and any other name falls through to the
		// superclass mapping.
		if ("workstation".equals(property))
			return "WORKSTATION_ID";
		if ("printerName".equals(property))
			return "PRINTERNAME";
		return super.getDBColumnByProperty(property);
	}
}
