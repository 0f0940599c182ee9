/*
 * Reads and writes the locations of a sort session. Each location ties the session to a sorting
 * station location, with row and position codes, an item count and a sort string. create and store
 * share setValues; STATUS is read by loadInfo but is not part of these insert or update
 * statements. Removing a location first deletes its contents rows, and
 * releaseUnusedForSortDeviceScan does the same in bulk for every empty location of a session.
 * getCollectionForProcessSortDeviceScan finds the open locations that already hold a given client.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortSession;
import obvatia.bl.pwb.LTXSortSessionLocation;
import obvatia.bl.pwb.LTXSortingStationLocation;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The locations of a sort session of an LTX sorting device: one per client sorted, on a location
 * of the sorting station, with the number of items put in it.
 */
@Repository
public class PDLTXSortSessionLocation extends PersistenceDelegate<LTXSortSessionLocation> implements IPDLTXSortSessionLocation {

	public PDLTXSortSessionLocation() {
		// Nine placeholders, with the ID first; STORE binds the same eight values and then the
		// key.
		CREATE = "insert into LTXSORTSESSIONLOCATION (LTXSORTSESSIONLOCATION_ID, LTXSORTSESSION_ID, LTXSORTINGSTATIONLOCATION_ID, ROWCODE, POSITIONCODE, ITEMSINLOCATION, SORTSTRING, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		// STATUS comes last in the select, after the timestamp, and loadInfo reads it last.
		LOAD = "select LTXSORTSESSION_ID, LTXSORTINGSTATIONLOCATION_ID, ROWCODE, POSITIONCODE, ITEMSINLOCATION, SORTSTRING, SYSTEMUSER_ID, TIMESTAMP, STATUS from LTXSORTSESSIONLOCATION where LTXSORTSESSIONLOCATION_ID = ? ";
		STORE = "update LTXSORTSESSIONLOCATION set LTXSORTSESSION_ID = ?, LTXSORTINGSTATIONLOCATION_ID = ?, ROWCODE = ?, POSITIONCODE = ?, ITEMSINLOCATION = ?, SORTSTRING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTSESSIONLOCATION_ID = ? ";
		REMOVE = "delete from LTXSORTSESSIONLOCATION where LTXSORTSESSIONLOCATION_ID = ? ";
		TABLENAME = "LTXSORTSESSIONLOCATION";
		TABLENAME_ID = "LTXSORTSESSIONLOCATION_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, LTXSortSessionLocation obj, long sysUserID) throws Exception {
		int idx = 1;
		// The ID is bound at 1 and setValues continues at 2; obj gets the ID only after the insert
		// ran.
		long id = getTableNextID(con, "LTXSORTSESSIONLOCATION");
		stmt.setLong(idx++, id);
		idx = setValues(stmt, idx, obj, sysUserID);
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, LTXSortSessionLocation obj, long sysUserID) throws Exception {
		// Starting at 1, setValues returns 9, which is where the key goes.
		int idx = setValues(stmt, 1, obj, sysUserID);
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// No row updated means the location no longer exists, reported as NO_DATA_FOUND.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds eight values starting at idx and returns the index after them: starting at 2 it
	 * returns 10. Absent references are written as NUMERIC nulls.
	 */
	private int setValues(PreparedStatement stmt, int idx, LTXSortSessionLocation obj, long sysUserID) throws SQLException {
		if (obj.getLtxSortSession() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLtxSortSession().getID());
		if (obj.getLtxSortingStationLocation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLtxSortingStationLocation().getID());
		stmt.setString(idx++, obj.getRowCode());
		stmt.setString(idx++, obj.getPositionCode());
		stmt.setInt(idx++, obj.getItemsInLocation());
		stmt.setString(idx++, obj.getSortString());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * A location emptied (offload dialog) is removed with its contents.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		// Contents rows refer to the location through LTXSORTSESSIONLOCATION_ID, so the rows
		// carrying this location's ID are deleted before the location itself.
		removeRecords(trans, "LTXSORTSESSIONLOCCONTENTS", "LTXSORTSESSIONLOCATION_ID", id);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, LTXSortSessionLocation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setLtxSortSession(rs.wasNull() ? null : new LTXSortSession(id)); }
			{ long id = rs.getLong(idx++); obj.setLtxSortingStationLocation(rs.wasNull() ? null : new LTXSortingStationLocation(id)); }
			obj.setRowCode(rs.getString(idx++));
			obj.setPositionCode(rs.getString(idx++));
			// getInt gives 0 for a null count, the same value nvl gives in the queries.
			obj.setItemsInLocation(rs.getInt(idx++));
			obj.setSortString(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// A null STATUS also reads as 0, which the queries treat as an open location.
			obj.setStatus(rs.getInt(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The open locations of the sort session that already hold the client (the first one is used
	 * for the next item of the client; one closed by New location is not), for a laundry services
	 * participant or not.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollectionForProcessSortDeviceScan(Transaction trans, long ltxSortSessionID, long clientID, boolean laundryServicesParticipant) throws ServerArchipelException {
		ArrayList locations = new ArrayList();
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only locations whose status is null or 0 qualify. The lowest location ID comes
			// first, which makes it the first entry of the list.
			stmt = trans.getConnection().prepareStatement("select L.LTXSORTSESSIONLOCATION_ID from LTXSORTSESSIONLOCATION L, LTXSORTSESSIONLOCCONTENTS C "
					+ "where L.LTXSORTSESSION_ID = ? and C.LTXSORTSESSIONLOCATION_ID = L.LTXSORTSESSIONLOCATION_ID and C.CLIENT_ID = ? "
					+ "and nvl(L.STATUS, 0) = 0 order by L.LTXSORTSESSIONLOCATION_ID");
			stmt.setLong(1, ltxSortSessionID);
			stmt.setLong(2, clientID);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Locations are loaded only after the cursor is closed, in the order of the query.
		for (Long id : ids) {
			LTXSortSessionLocation location = new LTXSortSessionLocation(id.longValue());
			loadInfo(trans, location);
			locations.add(location);
		}
		return locations;
	}

	/**
	 * Gives the locations of the sort session that hold no item back to the sorting station: they
	 * are removed with their contents.
	 */
	public void releaseUnusedForSortDeviceScan(Transaction trans, long ltxSortSessionID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Contents go first. Their subquery selects the empty locations, so deleting the
			// locations first would leave those contents unmatched and still in place.
			stmt = trans.getConnection().prepareStatement("delete from LTXSORTSESSIONLOCCONTENTS where LTXSORTSESSIONLOCATION_ID in "
					+ "(select LTXSORTSESSIONLOCATION_ID from LTXSORTSESSIONLOCATION where LTXSORTSESSION_ID = ? and nvl(ITEMSINLOCATION, 0) = 0)");
			stmt.setLong(1, ltxSortSessionID);
			stmt.executeUpdate();
			// The first statement is closed before stmt is reused, so the finally block only has
			// to close the second.
			DbUtils.close(stmt);
			// The same nvl test as above, so the same locations whose contents were just deleted
			// are the ones removed.
			stmt = trans.getConnection().prepareStatement("delete from LTXSORTSESSIONLOCATION where LTXSORTSESSION_ID = ? and nvl(ITEMSINLOCATION, 0) = 0");
			stmt.setLong(1, ltxSortSessionID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
