/*
 * Maps UNIQUEORPACKUNIQUECONTENTS rows, each tying a unique item to a pack contents line, to
 * UniqueORPackUniqueContents objects, and lists the rows for a unique item. CREATE and STORE both
 * put the key in the last placeholder, so create and store share one bind. loadInfo and the list
 * query select the same COLUMNS and share readData, which leaves the key in the first column to
 * the caller.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of UniqueORPackUniqueContents: the rows of table UNIQUEORPACKUNIQUECONTENTS, the
 * uniquely coded items in a content line of an OR pack.
 */
@Repository
public class PDUniqueORPackUniqueContents extends PersistenceDelegate<UniqueORPackUniqueContents> implements IPDUniqueORPackUniqueContents {

	/**
	 * The key comes first, and readData depends on this order. The trailing space lets "from" be
	 * appended directly.
	 */
	private static final String COLUMNS = "UNIQUEORPACKUNIQUECONTENTS_ID, UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP ";

	public PDUniqueORPackUniqueContents() {
		TABLENAME = "UNIQUEORPACKUNIQUECONTENTS";
		TABLENAME_ID = "UNIQUEORPACKUNIQUECONTENTS_ID";
		// The key is the last column here, so its placeholder is 5, the same position as the WHERE
		// key in STORE.
		CREATE = "insert into UNIQUEORPACKUNIQUECONTENTS (UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP, UNIQUEORPACKUNIQUECONTENTS_ID) values ("
				+ getParams(5) + ")";
		LOAD = "select " + COLUMNS + "from UNIQUEORPACKUNIQUECONTENTS where UNIQUEORPACKUNIQUECONTENTS_ID = ?";
		STORE = "update UNIQUEORPACKUNIQUECONTENTS set UNIQUEORPACKCONTENTS_ID = ?, UNIQUEITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACKUNIQUECONTENTS_ID = ?";
		REMOVE = "delete from UNIQUEORPACKUNIQUECONTENTS where UNIQUEORPACKUNIQUECONTENTS_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, UniqueORPackUniqueContents obj) throws Exception {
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
	 * The first column is the key, which callers set on obj before reading; a null reference
	 * column gives a null reference rather than ID 0.
	 */
	private void readData(ResultSet rs, UniqueORPackUniqueContents obj) throws SQLException {
		int col = 2;
		long id = rs.getLong(col++);
		obj.setUniqueORPackContents(rs.wasNull() ? null : new UniqueORPackContents(id));
		id = rs.getLong(col++);
		obj.setUniqueItem(rs.wasNull() ? null : new UniqueItem(id));
		obj.setSystemUserID(rs.getLong(col++));
		obj.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, UniqueORPackUniqueContents obj, long sysUserID) throws Exception {
		// The key from getTableNextID goes to bind as the last placeholder and is returned to the
		// caller.
		long id = getTableNextID(conn, "UNIQUEORPACKUNIQUECONTENTS");
		bind(stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, UniqueORPackUniqueContents obj, long sysUserID) throws Exception {
		bind(stmt, obj, sysUserID, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Both references are read without null checks, so a contents line and a unique item must be
	 * set before create or store. The time that is written is also set on obj.
	 */
	private void bind(PreparedStatement stmt, UniqueORPackUniqueContents obj, long sysUserID, long id) throws SQLException {
		int col = 1;
		stmt.setLong(col++, obj.getUniqueORPackContents().getID());
		stmt.setLong(col++, obj.getUniqueItem().getID());
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(col++, now);
		stmt.setLong(col++, id);
		obj.setTimestamp(now);
	}

	/**
	 * The pack content lines that hold the unique item.
	 */
	@Override
	public ArrayList<UniqueORPackUniqueContents> getUniqueORPackUniqueContentsForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueORPackUniqueContents> result = new ArrayList<UniqueORPackUniqueContents>();
		try {
			// Ordering by key returns the rows in the order their IDs were handed out.
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + "from UNIQUEORPACKUNIQUECONTENTS where UNIQUEITEM_ID = ? order by UNIQUEORPACKUNIQUECONTENTS_ID");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueORPackUniqueContents uc = new UniqueORPackUniqueContents(rs.getLong(1));
				readData(rs, uc);
				result.add(uc);
			}
		} catch (Exception ex) {
			// Any exception, not only SQLException, goes to the handler; if it returns, the rows
			// read so far are returned.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
