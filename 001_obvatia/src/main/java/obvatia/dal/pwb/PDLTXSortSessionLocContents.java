/*
 * Reads and writes what a sort session location holds: a client, a client delivery note, a room
 * and a customer name. create and store share setValues, which binds the same seven values in the
 * same order; create puts a new ID in front of them and store puts the key behind them. loadInfo
 * also joins CLIENT to give the client its number and name. offLoadGetLocationsForSortDeviceScan
 * lists the contents still to offload for a session, loading each one and then its location
 * through pdLTXSortSessionLocation.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.LTXSortSessionLocContents;
import obvatia.bl.pwb.LTXSortSessionLocation;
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
 * What a location of a sort session holds: the client, its client delivery note, its room and the
 * name of its customer.
 */
@Repository
public class PDLTXSortSessionLocContents extends PersistenceDelegate<LTXSortSessionLocContents> implements IPDLTXSortSessionLocContents {

	/**
	 * Never assigned in this class; only offLoadGetLocationsForSortDeviceScan calls it.
	 */
	private IPDLTXSortSessionLocation pdLTXSortSessionLocation;

	public PDLTXSortSessionLocContents() {
		// Eight placeholders: the ID and then the seven values setValues binds; STORE has the same
		// seven values followed by the key.
		CREATE = "insert into LTXSORTSESSIONLOCCONTENTS (LTXSORTSESSIONLOCCONTENTS_ID, LTXSORTSESSIONLOCATION_ID, CLIENT_ID, CLIENTDELIVERYNOTE_ID, ROOM, CUSTOMERNAME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		LOAD = "select S.LTXSORTSESSIONLOCATION_ID, S.CLIENT_ID, S.CLIENTDELIVERYNOTE_ID, S.ROOM, S.CUSTOMERNAME, S.SYSTEMUSER_ID, S.TIMESTAMP, C.CLIENTNUMBER, C.NAME "
				+ "from LTXSORTSESSIONLOCCONTENTS S left outer join CLIENT C on C.CLIENT_ID = S.CLIENT_ID where S.LTXSORTSESSIONLOCCONTENTS_ID = ? ";
		STORE = "update LTXSORTSESSIONLOCCONTENTS set LTXSORTSESSIONLOCATION_ID = ?, CLIENT_ID = ?, CLIENTDELIVERYNOTE_ID = ?, ROOM = ?, CUSTOMERNAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTSESSIONLOCCONTENTS_ID = ? ";
		REMOVE = "delete from LTXSORTSESSIONLOCCONTENTS where LTXSORTSESSIONLOCCONTENTS_ID = ? ";
		TABLENAME = "LTXSORTSESSIONLOCCONTENTS";
		TABLENAME_ID = "LTXSORTSESSIONLOCCONTENTS_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, LTXSortSessionLocContents obj, long sysUserID) throws Exception {
		int idx = 1;
		// The new ID is bound at 1 and setValues continues at 2; obj gets the ID only after the
		// insert ran.
		long id = getTableNextID(con, "LTXSORTSESSIONLOCCONTENTS");
		stmt.setLong(idx++, id);
		idx = setValues(stmt, idx, obj, sysUserID);
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, LTXSortSessionLocContents obj, long sysUserID) throws Exception {
		// Starting at 1, setValues returns 8, which is where the key of the where clause goes.
		int idx = setValues(stmt, 1, obj, sysUserID);
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// No row updated means the contents row no longer exists, reported as NO_DATA_FOUND.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Returns the index after the last one bound, so callers can bind after it: starting at 2 it
	 * returns 9. Absent references are written as NUMERIC nulls.
	 */
	private int setValues(PreparedStatement stmt, int idx, LTXSortSessionLocContents obj, long sysUserID) throws SQLException {
		if (obj.getLtxSortSessionLocation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLtxSortSessionLocation().getID());
		if (obj.getClient() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getClient().getID());
		if (obj.getClientDeliveryNote() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getClientDeliveryNote().getID());
		stmt.setString(idx++, obj.getRoom());
		stmt.setString(idx++, obj.getCustomerName());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, LTXSortSessionLocContents obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setLtxSortSessionLocation(rs.wasNull() ? null : new LTXSortSessionLocation(id)); }
			{ long id = rs.getLong(idx++); obj.setClient(rs.wasNull() ? null : new Client(id)); }
			{ long id = rs.getLong(idx++); obj.setClientDeliveryNote(rs.wasNull() ? null : new ClientDeliveryNote(id)); }
			obj.setRoom(rs.getString(idx++));
			obj.setCustomerName(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// the client with its number and name, as the offload dialog lists the location
			if (obj.getClient() != null) {
				// Columns 8 and 9, from the left outer join, are read only when CLIENT_ID was set;
				// idx is not used afterwards.
				obj.getClient().setClientNumber(rs.getLong(idx++));
				obj.getClient().setName(rs.getString(idx++));
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The contents of the locations of the sort session that hold items and are not offloaded yet
	 * (location status 4), the open locations before the ones closed by New location (status 1,
	 * which takes the first one), in the order of the locations' sort strings; each with its
	 * location loaded.
	 */
	public ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(Transaction trans, long ltxSortSessionID) throws ServerArchipelException {
		ArrayList<LTXSortSessionLocContents> result = new ArrayList<LTXSortSessionLocContents>();
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// nvl makes a null item count or status count as 0. Status 4 is left out, and the
			// ascending status puts status 0 before status 1. Sort string, row, position and
			// finally the contents ID give a fixed order, and a location with several contents
			// rows appears once per row.
			stmt = trans.getConnection().prepareStatement("select C.LTXSORTSESSIONLOCCONTENTS_ID from LTXSORTSESSIONLOCCONTENTS C, LTXSORTSESSIONLOCATION L "
					+ "where L.LTXSORTSESSIONLOCATION_ID = C.LTXSORTSESSIONLOCATION_ID and L.LTXSORTSESSION_ID = ? and nvl(L.ITEMSINLOCATION, 0) > 0 "
					+ "and nvl(L.STATUS, 0) <> 4 order by nvl(L.STATUS, 0), L.SORTSTRING, L.ROWCODE, L.POSITIONCODE, C.LTXSORTSESSIONLOCCONTENTS_ID");
			stmt.setLong(1, ltxSortSessionID);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Rows are loaded only after the cursor is closed. loadInfo leaves the location as an
		// object carrying only its ID, so it is filled here to provide its row, position and
		// status.
		for (Long id : ids) {
			LTXSortSessionLocContents contents = new LTXSortSessionLocContents(id.longValue());
			loadInfo(trans, contents);
			if (contents.getLtxSortSessionLocation() != null) {
				pdLTXSortSessionLocation.loadInfo(trans, contents.getLtxSortSessionLocation());
			}
			result.add(contents);
		}
		return result;
	}
}
