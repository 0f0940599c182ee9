/*
 * Maps a pick list line's confirmed-completely flag, with the user and time of the last write, to
 * and from table PICKLISTLINEAS. create and store share bindFields and bind parameters in the
 * order of the CREATE and STORE strings, while loadInfo reads columns in the order of LOAD.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PickListLineAS;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of pick list line as (table PICKLISTLINEAS).
 */
@Repository
public final class PDPickListLineAS extends PersistenceDelegate<PickListLineAS> implements IPDPickListLineAS {

	public PDPickListLineAS() {
		CREATE = "insert into PICKLISTLINEAS (PICKLISTLINEAS_ID, CONFIRMEDCOMPLETELY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update PICKLISTLINEAS set CONFIRMEDCOMPLETELY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINEAS_ID = ?";
		LOAD = "select PICKLISTLINEAS_ID, CONFIRMEDCOMPLETELY, SYSTEMUSER_ID, TIMESTAMP from PICKLISTLINEAS where PICKLISTLINEAS_ID = ?";
		REMOVE = "delete from PICKLISTLINEAS where PICKLISTLINEAS_ID = ?";
	}

	/**
	 * Binds the flag as Y or N, then the user and the current time, from column col on, and
	 * returns the next free column. The timestamp written is always the clock at binding, not the
	 * object's own.
	 */
	private int bindFields(PreparedStatement stmt, int col, PickListLineAS obj, long sysUserID) throws SQLException {
		stmt.setString(col++, obj.isConfirmedCompletely() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PickListLineAS obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "PICKLISTLINEAS");
		stmt.setLong(1, id);
		// Fields start at column 2 because column 1 takes the new ID; store starts them at 1 and
		// binds the ID in the column returned, which is 4.
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PickListLineAS obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PickListLineAS obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			// Anything but Y, NULL included, reads as false.
			obj.setConfirmedCompletely("Y".equals(rs.getString(col++)));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
