/*
 * Reads and writes work order reference numbers, each a description with a numeric reference,
 * through the insert, update, select and delete statements the constructor sets for the
 * PersistenceDelegate base. create, store and loadInfo bind and read columns in exactly the order
 * of those statements, and every write stamps the current user and time.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of work order reference number (table WORKORDERREFERENCENUMBER).
 */
@Repository
public final class PDWorkOrderReferenceNumber extends PersistenceDelegate<WorkOrderReferenceNumber> implements IPDWorkOrderReferenceNumber {

	public PDWorkOrderReferenceNumber() {
		CREATE = "insert into WORKORDERREFERENCENUMBER (WORKORDERREFERENCENUMBER_ID, DESCRIPTION, REFERENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update WORKORDERREFERENCENUMBER set DESCRIPTION = ?, REFERENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERREFERENCENUMBER_ID = ?";
		LOAD = "select WORKORDERREFERENCENUMBER_ID, DESCRIPTION, REFERENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from WORKORDERREFERENCENUMBER where WORKORDERREFERENCENUMBER_ID = ?";
		REMOVE = "delete from WORKORDERREFERENCENUMBER where WORKORDERREFERENCENUMBER_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WorkOrderReferenceNumber obj, long sysUserID) throws Exception {
		// The key is drawn from getTableNextID before binding and returned to the caller.
		long id = getTableNextID(conn, "WORKORDERREFERENCENUMBER");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getDescription());
		stmt.setLong(col++, obj.getReferenceNumber());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WorkOrderReferenceNumber obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getDescription());
		stmt.setLong(col++, obj.getReferenceNumber());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// No updated row means the ID does not exist, and this is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WorkOrderReferenceNumber obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID the object already holds, so reading starts at 2.
			int col = 2;
			obj.setDescription(rs.getString(col++));
			obj.setReferenceNumber(rs.getLong(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
