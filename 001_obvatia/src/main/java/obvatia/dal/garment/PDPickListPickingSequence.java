/*
 * Maps picking sequences to table PICKLISTPICKINGSEQUENCE; each holds the quantity to pick and the
 * quantity picked for one pick list line origin. create and store bind the same fields in the same
 * order, following the CREATE and STORE strings, and loadInfo reads them back in the order of
 * LOAD.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PickListPickingSequence;
import obvatia.bl.garment.PickListLineOrigin;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of pick list picking sequence (table PICKLISTPICKINGSEQUENCE).
 */
@Repository
public final class PDPickListPickingSequence extends PersistenceDelegate<PickListPickingSequence> implements IPDPickListPickingSequence {

	public PDPickListPickingSequence() {
		CREATE = "insert into PICKLISTPICKINGSEQUENCE (PICKLISTPICKINGSEQUENCE_ID, QTYPICKED, PICKLISTLINEORIGIN_ID, QTYTOPICK, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update PICKLISTPICKINGSEQUENCE set QTYPICKED = ?, PICKLISTLINEORIGIN_ID = ?, QTYTOPICK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTPICKINGSEQUENCE_ID = ?";
		LOAD = "select PICKLISTPICKINGSEQUENCE_ID, QTYPICKED, PICKLISTLINEORIGIN_ID, QTYTOPICK, SYSTEMUSER_ID, TIMESTAMP from PICKLISTPICKINGSEQUENCE where PICKLISTPICKINGSEQUENCE_ID = ?";
		REMOVE = "delete from PICKLISTPICKINGSEQUENCE where PICKLISTPICKINGSEQUENCE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PickListPickingSequence obj, long sysUserID) throws Exception {
		// create takes the table's next ID first, binds it as column 1 and returns it; the user
		// and the current time go in the last two columns.
		long id = getTableNextID(conn, "PICKLISTPICKINGSEQUENCE");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setInt(col++, obj.getQtyPicked());
		// A missing origin is written as SQL NULL instead of a reference.
		if (obj.getPickListLineOrigin() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickListLineOrigin().getID());
		}
		stmt.setInt(col++, obj.getQtyToPick());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PickListPickingSequence obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setInt(col++, obj.getQtyPicked());
		if (obj.getPickListLineOrigin() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickListLineOrigin().getID());
		}
		stmt.setInt(col++, obj.getQtyToPick());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The ID binds in column 6, after the five set columns, for the where clause; an update
		// that touches no row, as for a removed one, throws NO_DATA_FOUND.
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PickListPickingSequence obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID that obj already holds, so reading starts at column 2.
			int col = 2;
			obj.setQtyPicked(rs.getInt(col++));
			long pickListLineOriginID = rs.getLong(col++);
			// Only SQL NULL gives no origin; any stored ID, even 0, builds a PickListLineOrigin
			// that holds just that ID.
			obj.setPickListLineOrigin(rs.wasNull() ? null : new PickListLineOrigin(pickListLineOriginID));
			obj.setQtyToPick(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
