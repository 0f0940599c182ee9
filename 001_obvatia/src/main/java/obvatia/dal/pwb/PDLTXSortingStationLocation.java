/*
 * Persists single LTXSortingStationLocation rows through the LOAD, CREATE, STORE and REMOVE texts,
 * and lists a station's locations for sort-device scans. bind serves both CREATE and STORE because
 * the two texts share their parameter order, with the ID last. readData serves both loadInfo and
 * the session list because their selects share the first five columns.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.pwb.LTXSortingStationLocation;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of LTXSortingStationLocation: the rows of table LTXSORTINGSTATIONLOCATION, the
 * locations (row and position) of a sorting station.
 */
@Repository
public class PDLTXSortingStationLocation extends PersistenceDelegate<LTXSortingStationLocation> implements IPDLTXSortingStationLocation {

	public PDLTXSortingStationLocation() {
		TABLENAME = "LTXSORTINGSTATIONLOCATION";
		TABLENAME_ID = "LTXSORTINGSTATIONLOCATION_ID";
		// The columns are ordered with the ID last, as in STORE, so that bind can fill either
		// statement.
		CREATE = "insert into LTXSORTINGSTATIONLOCATION (ROWNUMBER, POSITION, SYSTEMUSER_ID, TIMESTAMP, LTXSORTINGSTATIONLOCATION_ID) values (" + getParams(5) + ")";
		LOAD = "select LTXSORTINGSTATIONLOCATION_ID, ROWNUMBER, POSITION, SYSTEMUSER_ID, TIMESTAMP from LTXSORTINGSTATIONLOCATION where LTXSORTINGSTATIONLOCATION_ID = ?";
		STORE = "update LTXSORTINGSTATIONLOCATION set ROWNUMBER = ?, POSITION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTINGSTATIONLOCATION_ID = ?";
		REMOVE = "delete from LTXSORTINGSTATIONLOCATION where LTXSORTINGSTATIONLOCATION_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, LTXSortingStationLocation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readData(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads columns 2 to 5 and skips column 1, the ID, because the caller has already put it on
	 * obj.
	 */
	private void readData(ResultSet rs, LTXSortingStationLocation obj) throws SQLException {
		obj.setRow(rs.getInt(2));
		obj.setPosition(rs.getInt(3));
		obj.setSystemUserID(rs.getLong(4));
		obj.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, LTXSortingStationLocation obj, long sysUserID) throws Exception {
		// The new key is bound and returned but is not set on obj here.
		long id = getTableNextID(conn, "LTXSORTINGSTATIONLOCATION");
		bind(stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, LTXSortingStationLocation obj, long sysUserID) throws Exception {
		bind(stmt, obj, sysUserID, obj.getID());
		// When no row is updated, the ID does not exist, and an SQLException with NO_DATA_FOUND is
		// raised.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private void bind(PreparedStatement stmt, LTXSortingStationLocation obj, long sysUserID, long id) throws SQLException {
		stmt.setInt(1, obj.getRow());
		stmt.setInt(2, obj.getPosition());
		stmt.setLong(3, sysUserID);
		// The same timestamp is written to the row and put on obj, so the object matches what was
		// stored.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(4, now);
		stmt.setLong(5, id);
		obj.setTimestamp(now);
	}

	/**
	 * The free active locations of the sorting station (no sort session location with items
	 * occupies them) with their row and position, in the order of row and position.
	 */
	@Override
	public ArrayList getSortingstationLocationForSortDeviceScan(Transaction trans, long ltxSortingStationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOSortingLocations> result = new ArrayList<DTOSortingLocations>();
		try {
			// A location is free when no session location, in any session, holds items in it; an
			// ACTIVE of null counts as active. For example, locations 1/1 and 1/2 with a session
			// holding 3 items at 1/1 give only 1/2.
			stmt = trans.getConnection().prepareStatement("select SSL.LTXSORTINGSTATIONLOCATION_ID, SSL.ROWNUMBER, SSL.POSITION from LTXSORTINGSTATIONLOCATION SSL where SSL.LTXSORTINGSTATION_ID = ? "
					+ "and nvl(SSL.ACTIVE, 'Y') = 'Y' and not exists (select 1 from LTXSORTSESSIONLOCATION L where L.LTXSORTINGSTATIONLOCATION_ID = SSL.LTXSORTINGSTATIONLOCATION_ID "
					+ "and nvl(L.ITEMSINLOCATION, 0) > 0) order by SSL.ROWNUMBER, SSL.POSITION");
			stmt.setLong(1, ltxSortingStationID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOSortingLocations dto = new DTOSortingLocations();
				dto.setSortingStationLocationID(rs.getLong(1));
				// Row and position are read as strings into the DTO's row and position codes.
				dto.setRowCode(rs.getString(2));
				dto.setPositionCode(rs.getString(3));
				result.add(dto);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The active locations of the sorting station of the sort session, in the order of row and
	 * position.
	 */
	@Override
	public ArrayList getAllSortingStationLocationsForDeviceScanInfo(Transaction trans, long sortSessionID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<LTXSortingStationLocation> result = new ArrayList<LTXSortingStationLocation>();
		try {
			// The station is found through the sort session, and occupied locations are included,
			// unlike in getSortingstationLocationForSortDeviceScan.
			stmt = trans.getConnection().prepareStatement("select SSL.LTXSORTINGSTATIONLOCATION_ID, SSL.ROWNUMBER, SSL.POSITION, SSL.SYSTEMUSER_ID, SSL.TIMESTAMP "
					+ "from LTXSORTSESSION S, LTXSORTINGSTATIONLOCATION SSL where S.LTXSORTSESSION_ID = ? and SSL.LTXSORTINGSTATION_ID = S.LTXSORTINGSTATION_ID "
					+ "and nvl(SSL.ACTIVE, 'Y') = 'Y' order by SSL.ROWNUMBER, SSL.POSITION");
			stmt.setLong(1, sortSessionID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The select lists the ID first so that the object can be created with its key
				// before readData reads the remaining columns.
				LTXSortingStationLocation location = new LTXSortingStationLocation(rs.getLong(1));
				readData(rs, location);
				result.add(location);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
