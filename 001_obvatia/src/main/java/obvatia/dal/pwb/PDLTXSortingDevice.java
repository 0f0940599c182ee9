/*
 * Loads one LTXSORTINGDEVICE row into an LTXSortingDevice by its ID. Only the LOAD text is set
 * here, so the base PersistenceDelegate prepares it and hands the statement to loadInfo, which
 * binds the ID and reads the columns in the select's order.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortingDevice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The LTX sorting devices that sorting stations are connected to (JSortingStation lists them): the
 * number of locations of the device and its kind of input/output. Their messages are
 * LTXSORTINGDEVICEMESSAGE rows (PDLTXSortingDeviceMessage).
 */
@Repository
public class PDLTXSortingDevice extends PersistenceDelegate<LTXSortingDevice> implements IPDLTXSortingDevice {

	public PDLTXSortingDevice() {
		LOAD = "select MAXLOCATIONS, IOTYPE, SYSTEMUSER_ID, TIMESTAMP from LTXSORTINGDEVICE where LTXSORTINGDEVICE_ID = ? ";
		TABLENAME = "LTXSORTINGDEVICE";
		TABLENAME_ID = "LTXSORTINGDEVICE_ID";
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, LTXSortingDevice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// No row for the ID raises an SQLException carrying NO_DATA_FOUND as its vendor code.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Columns are read by a running index in the order of LOAD. MAXLOCATIONS may be null,
			// so wasNull after getInt turns a SQL null into a null Integer rather than 0.
			int idx = 1;
			{ int max = rs.getInt(idx++); obj.setMaxLocations(rs.wasNull() ? null : Integer.valueOf(max)); }
			obj.setIOType(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
