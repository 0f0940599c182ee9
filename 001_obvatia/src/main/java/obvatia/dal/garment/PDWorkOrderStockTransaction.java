package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of work order stock transaction (table WORKORDERSTOCKTRANSACTION).
 */
@Repository
public final class PDWorkOrderStockTransaction extends PersistenceDelegate<WorkOrderStockTransaction> implements IPDWorkOrderStockTransaction {

	public PDWorkOrderStockTransaction() {
		CREATE = "insert into WORKORDERSTOCKTRANSACTION (WORKORDERSTOCKTRANSACTION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update WORKORDERSTOCKTRANSACTION set SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERSTOCKTRANSACTION_ID = ?";
		LOAD = "select WORKORDERSTOCKTRANSACTION_ID, SYSTEMUSER_ID, TIMESTAMP from WORKORDERSTOCKTRANSACTION where WORKORDERSTOCKTRANSACTION_ID = ?";
		REMOVE = "delete from WORKORDERSTOCKTRANSACTION where WORKORDERSTOCKTRANSACTION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WorkOrderStockTransaction obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "WORKORDERSTOCKTRANSACTION");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WorkOrderStockTransaction obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WorkOrderStockTransaction obj) throws Exception {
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
