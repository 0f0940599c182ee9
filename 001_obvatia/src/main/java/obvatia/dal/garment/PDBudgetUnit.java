/*
 * Maps BudgetUnit objects to rows of BUDGETUNIT, which hold only a customer reference plus the
 * system user and time of the last write. create and store bind the columns of the constructor's
 * statements in order, and loadInfo reads them back starting after the key.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.BudgetUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of budget unit (table BUDGETUNIT); the budget units of a customer are selected by
 * CUSTOMER_ID through getCollection.
 */
@Repository
public final class PDBudgetUnit extends PersistenceDelegate<BudgetUnit> implements IPDBudgetUnit {

	/**
	 * Besides the usual statements, this sets the table and key names. It also sets a select for
	 * update that reads SYSTEMUSER_ID and TIMESTAMP while locking the row until the transaction
	 * ends.
	 */
	public PDBudgetUnit() {
		TABLENAME = "BUDGETUNIT";
		TABLENAME_ID = "BUDGETUNIT_ID";
		CREATE = "insert into BUDGETUNIT (BUDGETUNIT_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update BUDGETUNIT set CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUDGETUNIT_ID = ?";
		LOAD = "select BUDGETUNIT_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from BUDGETUNIT where BUDGETUNIT_ID = ?";
		REMOVE = "delete from BUDGETUNIT where BUDGETUNIT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from BUDGETUNIT where BUDGETUNIT_ID = ? for update";
	}

	/**
	 * Binds the new key from getTableNextID first, then the customer or SQL null, the caller's
	 * sysUserID and the current time, and returns the key.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, BudgetUnit obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "BUDGETUNIT");
		int col = 1;
		stmt.setLong(col++, id);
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

	/**
	 * The key is bound at column 4 for the where clause. When no row has it, the update count is 0
	 * and a NO_DATA_FOUND SQLException follows.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, BudgetUnit obj, long sysUserID) throws Exception {
		int col = 1;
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
	public void loadInfo(Connection conn, PreparedStatement stmt, BudgetUnit obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long customerID = rs.getLong(col++);
			// Unlike the back order tables, only SQL null gives no customer here; a stored 0
			// becomes a Customer with ID 0.
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
