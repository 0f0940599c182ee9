package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.GarmentBatchSort;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of garment batch sort (table GARMENTBATCHSORT).
 */
@Repository
public final class PDGarmentBatchSort extends PersistenceDelegate<GarmentBatchSort> implements IPDGarmentBatchSort {

	public PDGarmentBatchSort() {
		CREATE = "insert into GARMENTBATCHSORT (GARMENTBATCHSORT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update GARMENTBATCHSORT set SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTBATCHSORT_ID = ?";
		LOAD = "select GARMENTBATCHSORT_ID, SYSTEMUSER_ID, TIMESTAMP from GARMENTBATCHSORT where GARMENTBATCHSORT_ID = ?";
		REMOVE = "delete from GARMENTBATCHSORT where GARMENTBATCHSORT_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GarmentBatchSort obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "GARMENTBATCHSORT");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GarmentBatchSort obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GarmentBatchSort obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
