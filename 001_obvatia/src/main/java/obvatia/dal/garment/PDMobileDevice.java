/*
 * Maps MobileDevice objects to rows of MOBILEDEVICE. The constructor sets the four SQL strings,
 * and create, store and loadInfo bind or read their columns in the same order as those strings.
 * The business unit, packing assistant workstation and plant are stored as nullable ID columns,
 * and they come back as new objects that hold only the ID. Every write stamps the row with the
 * caller's system user ID and the current time. getWorkstationCodeForMobileDevice runs its own
 * query on the transaction's connection to find the workstation code that a device's scans are
 * recorded under.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of mobile device (table MOBILEDEVICE).
 */
@Repository
public final class PDMobileDevice extends PersistenceDelegate<MobileDevice> implements IPDMobileDevice {

	/**
	 * The column lists of CREATE, STORE and LOAD fix the placeholder and result positions that
	 * create, store and loadInfo count through with col. A column added to one string must be
	 * added at the same place in the matching method.
	 */
	public PDMobileDevice() {
		CREATE = "insert into MOBILEDEVICE (MOBILEDEVICE_ID, ROUTEASSISTANTVERSION, BUSINESSUNIT_ID, PACKINGASSISTANTWORKSTATION_ID, PLANT_ID, CODE, INITIALLOADREQUIRED, LASTLOADSTARTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update MOBILEDEVICE set ROUTEASSISTANTVERSION = ?, BUSINESSUNIT_ID = ?, PACKINGASSISTANTWORKSTATION_ID = ?, PLANT_ID = ?, CODE = ?, INITIALLOADREQUIRED = ?, LASTLOADSTARTTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MOBILEDEVICE_ID = ?";
		LOAD = "select MOBILEDEVICE_ID, ROUTEASSISTANTVERSION, BUSINESSUNIT_ID, PACKINGASSISTANTWORKSTATION_ID, PLANT_ID, CODE, INITIALLOADREQUIRED, LASTLOADSTARTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP from MOBILEDEVICE where MOBILEDEVICE_ID = ?";
		REMOVE = "delete from MOBILEDEVICE where MOBILEDEVICE_ID = ?";
	}

	/**
	 * Takes the next ID of MOBILEDEVICE and binds it first, then binds the fields in the CREATE
	 * column order. It returns that ID so the caller can set it on the object. A missing business
	 * unit, workstation or plant is written as a NULL number, and the flag is written as Y or N.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, MobileDevice obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "MOBILEDEVICE");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getRouteAssistantVersion());
		if (obj.getBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		}
		if (obj.getPackingAssistantWorkstation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPackingAssistantWorkstation().getID());
		}
		if (obj.getPlant() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPlant().getID());
		}
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.isInitialLoadRequired() ? "Y" : "N");
		stmt.setTimestamp(col++, obj.getLastLoadStartTimestamp());
		stmt.setLong(col++, sysUserID);
		// TIMESTAMP always records the moment of the write, not a value carried on the object, and
		// SYSTEMUSER_ID comes from the parameter rather than from the object.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	/**
	 * Binds the same fields as create but without the leading ID, which is bound last for the
	 * where clause.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, MobileDevice obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getRouteAssistantVersion());
		if (obj.getBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		}
		if (obj.getPackingAssistantWorkstation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPackingAssistantWorkstation().getID());
		}
		if (obj.getPlant() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPlant().getID());
		}
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.isInitialLoadRequired() ? "Y" : "N");
		stmt.setTimestamp(col++, obj.getLastLoadStartTimestamp());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// No updated row means that no MOBILEDEVICE row has the object's ID, and this is reported
		// as NO_DATA_FOUND instead of passing unnoticed.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Reads the single row for the object's ID into the object; a missing row throws
	 * NO_DATA_FOUND.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, MobileDevice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID the object already has, so reading starts at 2.
			int col = 2;
			obj.setRouteAssistantVersion(rs.getString(col++));
			long businessUnitID = rs.getLong(col++);
			// getLong gives 0 for a NULL column, so wasNull is what tells an empty reference apart
			// from an ID of 0.
			obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
			long packingAssistantWorkstationID = rs.getLong(col++);
			obj.setPackingAssistantWorkstation(rs.wasNull() ? null : new Workstation(packingAssistantWorkstationID));
			long plantID = rs.getLong(col++);
			obj.setPlant(rs.wasNull() ? null : new Plant(plantID));
			obj.setCode(rs.getString(col++));
			// Any value other than Y, including NULL, reads as false.
			obj.setInitialLoadRequired("Y".equals(rs.getString(col++)));
			obj.setLastLoadStartTimestamp(rs.getTimestamp(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The code of the workstation that scans of the mobile device at the stop are recorded
	 * under: the workstation set on the mobile device, else the workstation with the device's code.
	 * Throws when there is none.
	 */
	@Override
	public String getWorkstationCodeForMobileDevice(Transaction trans, long stopID, String mobileDeviceCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String wsCode = null;
		try {
			// Rank 1 is the workstation set as the device's packing assistant workstation, and
			// rank 2 is a workstation whose own code equals the device code. Ordering by rank
			// makes the first row the set workstation when there is one. For example, device MD1
			// with workstation WS5 yields WS5 even if a workstation with code MD1 exists.
			stmt = trans.getConnection().prepareStatement("select W.CODE, 1 from MOBILEDEVICE M, WORKSTATION W "
					+ "where M.CODE = ? and W.WORKSTATION_ID = M.PACKINGASSISTANTWORKSTATION_ID "
					+ "union select W.CODE, 2 from WORKSTATION W where W.CODE = ? order by 2");
			stmt.setString(1, mobileDeviceCode);
			// The same device code fills both placeholders, one for each branch of the union.
			stmt.setString(2, mobileDeviceCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				wsCode = rs.getString(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null here means neither branch matched; stopID is used only in this message.
		if (wsCode == null) {
			throw new ServerArchipelException("No workstation for mobile device " + mobileDeviceCode + " (stop " + stopID + ")");
		}
		return wsCode;
	}
}
