/*
 * Stores one efficiency check row per customer in CUSTOMEREFFICIENCYCHECK, keyed by the customer
 * ID, so create writes the object's existing ID instead of drawing a new one. createOrStore binds
 * the check settings and leaves the user, the timestamp and, on store, the key to
 * StatementPDHelper. loadInfo reads the row back in LOAD order. existsEfficiencyCheckForCustomer
 * tests for a row without loading it.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerEfficiencyCheck;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The delivery efficiency checks of customers, one per customer, keyed by the customer.
 */
@Repository
public class PDCustomerEfficiencyCheck extends PersistenceDelegate<CustomerEfficiencyCheck> implements IPDCustomerEfficiencyCheck
{
	public PDCustomerEfficiencyCheck()
	{
		TABLENAME = "CUSTOMEREFFICIENCYCHECK";
		TABLENAME_ID = "CUSTOMER_ID";
		CREATE = "insert into CUSTOMEREFFICIENCYCHECK (" +
				"CUSTOMER_ID, ACTIVE, PERIODWEEKS, MINIMUMEFFICIENCY, EMAILADDRESS, LASTCHECKDATE, LASTEFFICIENCY, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update CUSTOMEREFFICIENCYCHECK set " +
				"ACTIVE = ?, PERIODWEEKS = ?, MINIMUMEFFICIENCY = ?, EMAILADDRESS = ?, LASTCHECKDATE = ?, LASTEFFICIENCY = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		LOAD = "select " +
				"ACTIVE, PERIODWEEKS, MINIMUMEFFICIENCY, EMAILADDRESS, LASTCHECKDATE, LASTEFFICIENCY, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMEREFFICIENCYCHECK where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMEREFFICIENCYCHECK where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREFFICIENCYCHECK where CUSTOMER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause. The key is the customer's.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerEfficiencyCheck obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// On create the customer ID takes position 1 and the settings 2 to 7, so the helper starts
		// at 8 of 9. On store the settings take 1 to 6, and the helper starts at 7 for user,
		// timestamp and the key in the where clause.
		if (createOperation)
			stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setInt(idx++, obj.getPeriodWeeks());
		stmt.setDouble(idx++, obj.getMinimumEfficiency());
		stmt.setString(idx++, obj.getEmailAddress());
		stmt.setDate(idx++, obj.getLastCheckDate());
		stmt.setDouble(idx++, obj.getLastEfficiency());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerEfficiencyCheck obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerEfficiencyCheck obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerEfficiencyCheck obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// LOAD selects no CUSTOMER_ID, so the customer is rebuilt from the object's key. Any
			// ACTIVE value other than Y, NULL included, reads as inactive, because create and
			// store write only Y or N. NULL numbers read as 0 through getInt and getDouble.
			obj.setCustomer(new Customer(obj.getID()));
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setPeriodWeeks(rs.getInt(idx++));
			obj.setMinimumEfficiency(rs.getDouble(idx++));
			obj.setEmailAddress(rs.getString(idx++));
			obj.setLastCheckDate(rs.getDate(idx++));
			obj.setLastEfficiency(rs.getDouble(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * True when the customer has an efficiency check.
	 */
	public boolean existsEfficiencyCheckForCustomer(Transaction trans, long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only the key column is selected, since presence is all that is asked. The false in
			// the catch is returned only when ExceptionHandlerServer.handle returns instead of
			// throwing.
			stmt = trans.getConnection().prepareStatement("select CUSTOMER_ID from CUSTOMEREFFICIENCYCHECK where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
