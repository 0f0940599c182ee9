/*
 * Stores the remarks printed on a customer's client delivery notes from a start date on, one row
 * per remark with its own generated key. The constructor fills the inherited CREATE, LOAD, STORE
 * and REMOVE statements. create, store and loadInfo bind their parameters, in the order those
 * statements list them, to a statement they are given already prepared.
 * deleteCustomerClientDelNoteForOneCustomer instead prepares its own delete on the transaction's
 * connection.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import obvatia.bl.pwb.CustomerClientDelNoteRemark;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The remarks printed on the client delivery notes of a customer from a start date on
 * (CUSTOMERCLIENTDELNOTEREMARK); a remark is found by its key or by customer and start date.
 */
@Repository
public class PDCustomerClientDelNoteRemark extends PersistenceDelegate<CustomerClientDelNoteRemark> implements IPDCustomerClientDelNoteRemark {

	public PDCustomerClientDelNoteRemark() {
		CREATE = "insert into CUSTOMERCLIENTDELNOTEREMARK (CUSTOMERCLIENTDELNOTEREMARK_ID, CUSTOMER_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		// The OR lets loadInfo find a remark either by its key or by customer and start date. If
		// several rows match, only the first one returned fills the object.
		LOAD = "select CUSTOMERCLIENTDELNOTEREMARK_ID, CUSTOMER_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCLIENTDELNOTEREMARK "
				+ " where CUSTOMERCLIENTDELNOTEREMARK_ID = ? or (CUSTOMER_ID = ? and STARTDATE = ?) ";
		STORE = "update CUSTOMERCLIENTDELNOTEREMARK set CUSTOMER_ID = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERCLIENTDELNOTEREMARK_ID = ? ";
		REMOVE = "delete from CUSTOMERCLIENTDELNOTEREMARK where CUSTOMERCLIENTDELNOTEREMARK_ID = ? ";
		TABLENAME = "CUSTOMERCLIENTDELNOTEREMARK";
		TABLENAME_ID = "CUSTOMERCLIENTDELNOTEREMARK_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, CustomerClientDelNoteRemark obj, long sysUserID) throws Exception {
		// The key is drawn before the insert, but the object only gets it after execute succeeds,
		// so a failed insert leaves the object's ID unchanged.
		long id = getTableNextID(con, "CUSTOMERCLIENTDELNOTEREMARK");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, obj.getCustomerID());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, sysUserID);
		// The timestamp comes from the application server's clock, not the database's.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, CustomerClientDelNoteRemark obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setLong(idx++, obj.getCustomerID());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key is bound last because the WHERE parameter follows the four SET parameters.
		stmt.setLong(idx++, obj.getID());
		// Zero updated rows means no row has that key. This is reported as an SQLException
		// carrying the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, CustomerClientDelNoteRemark obj) throws Exception {
		// All three parameters are always bound, so the object's ID, customer and start date
		// together decide which rows the OR condition matches.
		stmt.setLong(1, obj.getID());
		stmt.setLong(2, obj.getCustomerID());
		stmt.setDate(3, obj.getStartDate());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setID(rs.getLong(idx++));
			obj.setCustomerID(rs.getLong(idx++));
			obj.setStartDate(rs.getDate(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			// Only the result set is closed here; the statement belongs to the caller that passed
			// it in.
			DbUtils.close(rs);
		}
	}

	/** Removes the remark of the customer from the start date. */
	public void deleteCustomerClientDelNoteForOneCustomer(Transaction trans, long custID, Date startdate) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Deletes every row for that customer and date. If no row matches, nothing is deleted
			// and no error is raised.
			stmt = trans.getConnection().prepareStatement("delete from CUSTOMERCLIENTDELNOTEREMARK where CUSTOMER_ID = ? and STARTDATE = ? ");
			stmt.setLong(1, custID);
			stmt.setDate(2, startdate);
			stmt.executeUpdate();
		} catch (SQLException e) {
			// SQL failures are passed to ExceptionHandlerServer.handle, and the statement is
			// closed in finally either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
