package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQOnSiteInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of sqon site inventory (table SQONSITEINVENTORY).
 */
@Repository
public final class PDSQOnSiteInventory extends PersistenceDelegate<SQOnSiteInventory> implements IPDSQOnSiteInventory {

	public PDSQOnSiteInventory() {
		CREATE = "insert into SQONSITEINVENTORY (SQONSITEINVENTORY_ID, AVERAGEQTY, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update SQONSITEINVENTORY set AVERAGEQTY = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQONSITEINVENTORY_ID = ?";
		LOAD = "select SQONSITEINVENTORY_ID, AVERAGEQTY, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from SQONSITEINVENTORY where SQONSITEINVENTORY_ID = ?";
		REMOVE = "delete from SQONSITEINVENTORY where SQONSITEINVENTORY_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SQOnSiteInventory obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "SQONSITEINVENTORY");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setDouble(col++, obj.getAverageQty());
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SQOnSiteInventory obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setDouble(col++, obj.getAverageQty());
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SQOnSiteInventory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setAverageQty(rs.getDouble(col++));
			long customerID = rs.getLong(col++);
			obj.setCustomer((rs.wasNull() || customerID == 0) ? null : new Customer(customerID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
