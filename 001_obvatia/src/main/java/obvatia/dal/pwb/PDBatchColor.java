/*
 * Maps BatchColor objects to BATCHCOLOR rows and picks the colour for the next batch. The
 * constructor fills the inherited SQL templates. create, store and loadInfo receive a statement
 * whose placeholders match, in order, the CREATE, STORE and LOAD strings, so their binding order
 * must follow those strings. getNextBatchColor runs its own queries on the transaction's
 * connection, then reuses the inherited loadInfo to fill in the chosen colour.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.BatchColor;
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

import org.springframework.stereotype.Repository;

/**
 * The colours the batches take in turn.
 */
@Repository
public class PDBatchColor extends PersistenceDelegate<BatchColor> implements IPDBatchColor {

	public PDBatchColor() {
		// getParams(6) must give one placeholder for each of the six listed columns; create binds
		// them in this order, with the ID first.
		CREATE = "insert into BATCHCOLOR (BATCHCOLOR_ID, DESCRIPTION, BATCHCOLORNUMBER, SCREENCOLOR, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select DESCRIPTION, BATCHCOLORNUMBER, SCREENCOLOR, SYSTEMUSER_ID, TIMESTAMP from BATCHCOLOR where BATCHCOLOR_ID = ? ";
		STORE = "update BATCHCOLOR set DESCRIPTION = ?, BATCHCOLORNUMBER = ?, SCREENCOLOR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHCOLOR_ID = ? ";
		REMOVE = "delete from BATCHCOLOR where BATCHCOLOR_ID = ? ";
		TABLENAME = "BATCHCOLOR";
		TABLENAME_ID = "BATCHCOLOR_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, BatchColor obj, long sysUserID) throws Exception {
		int idx = 1;
		// The ID is fetched before the insert and is written back to obj only after execute
		// returns, so a failed insert leaves obj's ID untouched.
		long id = getTableNextID(con, "BATCHCOLOR");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getDescription());
		stmt.setInt(idx++, obj.getBatchColorNumber());
		stmt.setString(idx++, obj.getScreenColor());
		stmt.setLong(idx++, sysUserID);
		// SYSTEMUSER_ID and TIMESTAMP record who wrote the row and when; obj's own timestamp is
		// not updated here.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, BatchColor obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getDescription());
		stmt.setInt(idx++, obj.getBatchColorNumber());
		stmt.setString(idx++, obj.getScreenColor());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The ID is bound last because it fills the where-clause placeholder that ends STORE.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero updated rows means no row has this ID. This is reported as an SQLException with
		// NO_DATA_FOUND as its vendor code, the same signal that loadInfo raises.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, BatchColor obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Indexes start at 1 because LOAD does not select the ID, so column 1 is DESCRIPTION.
			int idx = 1;
			obj.setDescription(rs.getString(idx++));
			obj.setBatchColorNumber(rs.getInt(idx++));
			obj.setScreenColor(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The colour that follows the colour of the last batch made (by colour number, the first
	 * again after the last); null when there are no colours.
	 */
	public BatchColor getNextBatchColor(Transaction trans) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			// The query picks colours numbered above the colour of the newest coloured batch
			// (highest BATCH_ID with a colour); coalesce gives -1 when no batch has a colour, so
			// every colour qualifies. The first row in ascending number is the next colour.
			// Example: numbers 1, 2, 3 and a last batch in colour 2 return colour 3; a last batch
			// in colour 3 returns no row.
			stmt = trans.getConnection().prepareStatement("select BATCHCOLOR_ID from BATCHCOLOR where BATCHCOLORNUMBER > coalesce((select B.BATCHCOLORNUMBER from BATCHCOLOR B, BATCH A "
					+ "where B.BATCHCOLOR_ID = A.BATCHCOLOR_ID and A.BATCH_ID = (select max(BATCH_ID) from BATCH where BATCHCOLOR_ID is not null)), -1) order by BATCHCOLORNUMBER");
			rs = stmt.executeQuery();
			if (rs.next())
				id = rs.getLong(1);
			// Nulled after closing so that the finally block does not close this pair again.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			// Nothing above the last number means the sequence wraps to the lowest-numbered
			// colour; example: a last batch in colour 3 of 1, 2, 3 gives colour 1.
			if (id < 0) {
				stmt = trans.getConnection().prepareStatement("select BATCHCOLOR_ID from BATCHCOLOR order by BATCHCOLORNUMBER");
				rs = stmt.executeQuery();
				if (rs.next())
					id = rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// id is still -1 only when BATCHCOLOR returned no row in either query.
		if (id < 0)
			return null;
		BatchColor color = new BatchColor(id);
		// The inherited Transaction overload of loadInfo fills description, number and screen
		// colour into the colour that holds only the ID.
		loadInfo(trans, color);
		return color;
	}

}
