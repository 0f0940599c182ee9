package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.OOSAction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of oosaction (table OOSACTION).
 */
@Repository
public final class PDOOSAction extends PersistenceDelegate<OOSAction> implements IPDOOSAction {

	public PDOOSAction() {
		CREATE = "insert into OOSACTION (OOSACTION_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update OOSACTION set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where OOSACTION_ID = ?";
		LOAD = "select OOSACTION_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from OOSACTION where OOSACTION_ID = ?";
		REMOVE = "delete from OOSACTION where OOSACTION_ID = ?";
	}

	private int bindFields(PreparedStatement stmt, int col, OOSAction obj, long sysUserID) throws SQLException {
		stmt.setString(col++, obj.getDescription());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, OOSAction obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "OOSACTION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, OOSAction obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, OOSAction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setDescription(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
