/*
 * Maps finishing codes to the FINISHINGCODE table: a code string plus the audit columns. create
 * and store share bindFields, so CODE, SYSTEMUSER_ID and TIMESTAMP must keep the same relative
 * order in CREATE and STORE.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.FinishingCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of finishing code (table FINISHINGCODE).
 */
@Repository
public final class PDFinishingCode extends PersistenceDelegate<FinishingCode> implements IPDFinishingCode {

	public PDFinishingCode() {
		CREATE = "insert into FINISHINGCODE (FINISHINGCODE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update FINISHINGCODE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FINISHINGCODE_ID = ?";
		LOAD = "select FINISHINGCODE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from FINISHINGCODE where FINISHINGCODE_ID = ?";
		REMOVE = "delete from FINISHINGCODE where FINISHINGCODE_ID = ?";
	}

	/**
	 * Binds code, user and write time starting at col and returns the next index. store starts at
	 * 1, gets 4 back and binds the ID there; create starts at 2, after the ID.
	 */
	private int bindFields(PreparedStatement stmt, int col, FinishingCode obj, long sysUserID) throws SQLException {
		stmt.setString(col++, obj.getCode());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, FinishingCode obj, long sysUserID) throws Exception {
		// The ID is drawn from the inherited per-table ID source before the insert and is returned
		// to the caller.
		long id = getTableNextID(conn, "FINISHINGCODE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, FinishingCode obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// An update that touches no row is raised as NO_DATA_FOUND, so a missing code does not go
		// unnoticed.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, FinishingCode obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID the object already carries.
			int col = 2;
			obj.setCode(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
