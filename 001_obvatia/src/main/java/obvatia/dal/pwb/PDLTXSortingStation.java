/*
 * Persists LTXSortingStation rows together with their location rows. create, store and loadInfo
 * bind or read the columns of the SQL set in the constructor, and create and store share setValues
 * for the column order. The after-create and after-store hooks run storeLocations, which brings
 * the LTXSORTINGSTATIONLOCATION rows in line with the station's list; the before-remove hook
 * deletes the station's locations. loadDetails fills the location list and loads the referenced
 * device and business unit through the delegate fields, and loadRowCodeAndPositionCode picks a
 * location for a scanned client in a sort session.
 */
package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.LTXSortingDevice;
import obvatia.bl.pwb.LTXSortingStation;
import obvatia.bl.pwb.LTXSortingStationLocation;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The sorting stations of the LTX sorting devices: the device, the workstation that runs it, its
 * business unit, the export folder and the port of the device.
 */
@Repository
public class PDLTXSortingStation extends PersistenceDelegate<LTXSortingStation> implements IPDLTXSortingStation {

	/**
	 * Delegates for single location rows (load, store, remove) and for loading the device and
	 * business unit. They are not assigned in this class and are used by loadDetails and
	 * storeLocations.
	 */
	private IPDLTXSortingStationLocation pdLTXSortingStationLocation;

	private IPDLTXSortingDevice pdLTXSortingDevice;

	private IPDBusinessUnit pdBusinessUnit;

	public PDLTXSortingStation() {
		CREATE = "insert into LTXSORTINGSTATION (LTXSORTINGSTATION_ID, LTXSORTINGDEVICE_ID, WORKSTATION_ID, BUSINESSUNIT_ID, FILEPATH, PORTNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		LOAD = "select LTXSORTINGDEVICE_ID, WORKSTATION_ID, BUSINESSUNIT_ID, FILEPATH, PORTNUMBER, SYSTEMUSER_ID, TIMESTAMP from LTXSORTINGSTATION where LTXSORTINGSTATION_ID = ? ";
		STORE = "update LTXSORTINGSTATION set LTXSORTINGDEVICE_ID = ?, WORKSTATION_ID = ?, BUSINESSUNIT_ID = ?, FILEPATH = ?, PORTNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTINGSTATION_ID = ? ";
		REMOVE = "delete from LTXSORTINGSTATION where LTXSORTINGSTATION_ID = ? ";
		TABLENAME = "LTXSORTINGSTATION";
		TABLENAME_ID = "LTXSORTINGSTATION_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, LTXSortingStation obj, long sysUserID) throws Exception {
		// The new key is bound first, then setValues binds the seven remaining columns from index
		// 2 in CREATE's order. The ID is also put on obj so that actionsAfterCreatePO can key the
		// locations on it.
		int idx = 1;
		long id = getTableNextID(con, "LTXSORTINGSTATION");
		stmt.setLong(idx++, id);
		idx = setValues(stmt, idx, obj, sysUserID);
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, LTXSortingStation obj, long sysUserID) throws Exception {
		// STORE has the same seven SET columns in the same order, so setValues fills indexes 1 to
		// 7 and returns 8 for the WHERE ID.
		int idx = setValues(stmt, 1, obj, sysUserID);
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds device, workstation, business unit, file path, port, user and a fresh timestamp
	 * starting at idx, and returns the next free index. Absent references become NUMERIC nulls.
	 * CREATE and STORE must both keep these columns in this order.
	 */
	private int setValues(PreparedStatement stmt, int idx, LTXSortingStation obj, long sysUserID) throws SQLException {
		if (obj.getSortingDevice() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getSortingDevice().getID());
		if (obj.getWorkstation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWorkstation().getID());
		if (obj.getBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBusinessUnit().getID());
		stmt.setString(idx++, obj.getFilePath());
		stmt.setInt(idx++, obj.getPortNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, LTXSortingStation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column reads follow LOAD. Each reference ID is read with getLong and checked with
			// wasNull, so a null column gives no object instead of one with ID 0. These objects
			// hold only their IDs until loadDetails loads them.
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setSortingDevice(rs.wasNull() ? null : new LTXSortingDevice(id)); }
			{ long id = rs.getLong(idx++); obj.setWorkstation(rs.wasNull() ? null : new Workstation(id)); }
			{ long id = rs.getLong(idx++); obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id)); }
			obj.setFilePath(rs.getString(idx++));
			obj.setPortNumber(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The locations of the station (its screen's table) are stored with it. */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, LTXSortingStation obj) throws ServerArchipelException {
		storeLocations(trans, obj);
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, LTXSortingStation obj) throws ServerArchipelException {
		storeLocations(trans, obj);
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("delete from LTXSORTINGSTATIONLOCATION where LTXSORTINGSTATION_ID = ?");
			stmt.setLong(1, id);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The locations of the station, in the order of row and position. */
	@Override
	public void loadDetails(Transaction trans, LTXSortingStation obj) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// IDs are collected first, and the result set is closed before each location is loaded
		// through its delegate on the same transaction.
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			stmt = trans.getConnection().prepareStatement("select LTXSORTINGSTATIONLOCATION_ID from LTXSORTINGSTATIONLOCATION where LTXSORTINGSTATION_ID = ? order by ROWNUMBER, POSITION");
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList locations = new ArrayList();
		for (Long id : ids) {
			LTXSortingStationLocation location = new LTXSortingStationLocation(id.longValue());
			pdLTXSortingStationLocation.loadInfo(trans, location);
			locations.add(location);
		}
		// The list is replaced, so any locations already on obj are dropped; when the station has
		// none, the list is empty.
		obj.setAllSortingStationLocations(locations);
		// the device with its locations and I/O type and the business unit with its code (JSortingStation shows them)
		if (obj.getSortingDevice() != null)
			pdLTXSortingDevice.loadInfo(trans, obj.getSortingDevice());
		if (obj.getBusinessUnit() != null)
			pdBusinessUnit.loadInfo(trans, obj.getBusinessUnit());
	}

	/**
	 * The station's locations become those of the list (the whole table of its screen): the new
	 * ones are inserted, the changed ones ('U') stored, the stored ones no longer in the list
	 * deleted.
	 */
	private void storeLocations(Transaction trans, LTXSortingStation station) throws ServerArchipelException {
		// A null list means no locations were given, and the stored ones are left as they are; an
		// empty list removes them all.
		if (station.getAllSortingStationLocations() == null)
			return;
		// An ID above 0 marks a location that is already stored; 0 or less marks a new one, which
		// is inserted below.
		ArrayList<Long> kept = new ArrayList<Long>();
		for (Object o : station.getAllSortingStationLocations()) {
			if (((LTXSortingStationLocation) o).getID() > 0)
				kept.add(Long.valueOf(((LTXSortingStationLocation) o).getID()));
		}
		// The stored locations are read into a fresh station object so that loadDetails does not
		// replace the caller's list. Each stored location whose ID is not in kept is removed; for
		// example, stored 11, 12 and 13 with a list holding 11, 13 and a new location removes 12.
		LTXSortingStation stored = new LTXSortingStation(station.getID());
		loadDetails(trans, stored);
		for (Object o : stored.getAllSortingStationLocations()) {
			if (!kept.contains(Long.valueOf(((LTXSortingStationLocation) o).getID())))
				pdLTXSortingStationLocation.remove(trans, ((LTXSortingStationLocation) o).getID());
		}
		PreparedStatement stmt = null;
		try {
			for (Object o : station.getAllSortingStationLocations()) {
				LTXSortingStationLocation location = (LTXSortingStationLocation) o;
				if (location.getID() <= 0) {
					// The insert is prepared once, for the first new location, and reused for the
					// rest. New rows are always active ('Y'), and each gets its ID set on the
					// object.
					if (stmt == null)
						stmt = trans.getConnection().prepareStatement("insert into LTXSORTINGSTATIONLOCATION (LTXSORTINGSTATIONLOCATION_ID, LTXSORTINGSTATION_ID, "
								+ "ROWNUMBER, POSITION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, 'Y', ?, ?)");
					location.setID(getTableNextID(trans, "LTXSORTINGSTATIONLOCATION"));
					stmt.setLong(1, location.getID());
					stmt.setLong(2, station.getID());
					stmt.setInt(3, location.getRow());
					stmt.setInt(4, location.getPosition());
					stmt.setLong(5, trans.getSysUserID());
					stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
					stmt.executeUpdate();
				} else if (location.getDbFlag() == 'U') {
					pdLTXSortingStationLocation.store(trans, location);
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Puts the row and position of the location that holds the client of the scan info in the sort
	 * session into the scan info; when the client has none yet, those of the first free location of
	 * the session's sorting station (the one its first item is booked to). Returns them as
	 * "row | position", null when there is none.
	 */
	public String loadRowCodeAndPositionCode(Transaction trans, URIScanInfo usi, long ltxsortsessionID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String[] sql = { "select SSL.ROWNUMBER, SSL.POSITION from LTXSORTSESSIONLOCATION L, LTXSORTSESSIONLOCCONTENTS C, LTXSORTINGSTATIONLOCATION SSL "
					+ "where L.LTXSORTSESSION_ID = ? and C.LTXSORTSESSIONLOCATION_ID = L.LTXSORTSESSIONLOCATION_ID and C.CLIENT_ID = ? "
					+ "and SSL.LTXSORTINGSTATIONLOCATION_ID = L.LTXSORTINGSTATIONLOCATION_ID and nvl(L.STATUS, 0) = 0 order by L.LTXSORTSESSIONLOCATION_ID",
					"select SSL.ROWNUMBER, SSL.POSITION from LTXSORTSESSION S, LTXSORTINGSTATIONLOCATION SSL "
					+ "where S.LTXSORTSESSION_ID = ? and SSL.LTXSORTINGSTATION_ID = S.LTXSORTINGSTATION_ID and nvl(SSL.ACTIVE, 'Y') = 'Y' and not exists "
					+ "(select 1 from LTXSORTSESSIONLOCATION L where L.LTXSORTINGSTATIONLOCATION_ID = SSL.LTXSORTINGSTATIONLOCATION_ID and nvl(L.ITEMSINLOCATION, 0) > 0) "
					+ "order by SSL.ROWNUMBER, SSL.POSITION" };
			// The first query looks for an open session location (STATUS null or 0) that already
			// holds the client, taking the earliest by ID. Only when there is none does the second
			// query look for the first active station location by row and position that no session
			// location of any session holds items in. The first hit returns at once.
			for (int i = 0; i < sql.length; i++) {
				// Closes the previous query's result set and statement before the next one is
				// prepared.
				DbUtils.close(rs, stmt);
				stmt = trans.getConnection().prepareStatement(sql[i]);
				stmt.setLong(1, ltxsortsessionID);
				// Only the first query takes the client as its second parameter.
				if (i == 0)
					stmt.setLong(2, usi.getClientID());
				rs = stmt.executeQuery();
				if (rs.next()) {
					usi.setRowCode(rs.getString(1));
					usi.setPositionCode(rs.getString(2));
					// For example, row 3 and position 7 give "3 | 7".
					return usi.getRowCode() + " | " + usi.getPositionCode();
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
