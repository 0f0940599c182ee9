/*
 * Maps a customer's internet options to one row of CUSTOMERINTERNETOPTIONS, found by the
 * customer's own id. The constructor fills the SQL texts that the PersistenceDelegate base runs.
 * create and store hand their prepared statement to createOrStore, which binds the option values
 * in column order and leaves the user and timestamp columns to StatementPDHelper. loadInfo reads
 * LOAD's columns back in that same order, and boolean options travel as 'Y' or 'N' both ways. Two
 * transaction-level helpers test for and delete the row by customer id with their own SQL.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerInternetOptions extends PersistenceDelegate<CustomerInternetOptions> implements IPDCustomerInternetOptions
{
	public PDCustomerInternetOptions()
	{
		TABLENAME = "CUSTOMERINTERNETOPTIONS";
		// The row is found by the customer's id, and the options object carries that id as its
		// own.
		TABLENAME_ID = "CUSTOMER_ID";
		// Eighteen columns, with one placeholder each from getParams(18); their order must match
		// the binding order in createOrStore, with SYSTEMUSER_ID and TIMESTAMP last.
		CREATE = "insert into CUSTOMERINTERNETOPTIONS (" +
				"CUSTOMER_ID, WEBWEARERSEMAILADDRESS, WEBWEARERSPASSWORD, AUTOAPPROVEWEBWORKORDER, ORDERSALESITEMS, " +
				"ORDERGARMENTS, ORDERLINEN, MAINTAINSTOCKLEVELS, MAINTAINSTDDEL, GARMENTSUSEFUNCTIONS, " +
				"WEARERWEBPORTAL, GARMENTSWEBPORTAL, ORDERBYDATEWEBPORTAL, RESIDENTIALWEBPORTAL, STOCKCOUNTWEBPORTAL, WORKORDERSUPAPPROVALREQ, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(18) + ")";
		STORE = "update CUSTOMERINTERNETOPTIONS set " +
				"WEBWEARERSEMAILADDRESS = ?, WEBWEARERSPASSWORD = ?, AUTOAPPROVEWEBWORKORDER = ?, ORDERSALESITEMS = ?, " +
				"ORDERGARMENTS = ?, ORDERLINEN = ?, MAINTAINSTOCKLEVELS = ?, MAINTAINSTDDEL = ?, GARMENTSUSEFUNCTIONS = ?, " +
				"WEARERWEBPORTAL = ?, GARMENTSWEBPORTAL = ?, ORDERBYDATEWEBPORTAL = ?, RESIDENTIALWEBPORTAL = ?, STOCKCOUNTWEBPORTAL = ?, " +
				"WORKORDERSUPAPPROVALREQ = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMER_ID = ?";
		// loadInfo reads this select list by position, so a new column has to go in at the same
		// place here, in CREATE and STORE, and in both binding methods.
		LOAD = "select " +
				"WEBWEARERSEMAILADDRESS, WEBWEARERSPASSWORD, AUTOAPPROVEWEBWORKORDER, ORDERSALESITEMS, " +
				"ORDERGARMENTS, ORDERLINEN, MAINTAINSTOCKLEVELS, MAINTAINSTDDEL, GARMENTSUSEFUNCTIONS, " +
				"WEARERWEBPORTAL, GARMENTSWEBPORTAL, ORDERBYDATEWEBPORTAL, RESIDENTIALWEBPORTAL, STOCKCOUNTWEBPORTAL, WORKORDERSUPAPPROVALREQ, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerInternetOptions obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		// No new key is drawn: the insert uses the id already on the object, so the caller must
		// set the customer's id before create.
		long id = obj.getID();
		if (createOperation)
		{
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getWebWearersEmailAddress());
		stmt.setString(idx++, obj.getWebWearersPassword());
		stmt.setInt(idx++, obj.getAutoApproveWebWorkOrder());
		// Each boolean option is stored as 'Y' or 'N'.
		stmt.setString(idx++, obj.isOrderSalesItems() ? "Y" : "N");
		stmt.setString(idx++, obj.isOrderGarments() ? "Y" : "N");
		stmt.setString(idx++, obj.isOrderLinen() ? "Y" : "N");
		stmt.setString(idx++, obj.isMaintainStockLevels() ? "Y" : "N");
		stmt.setString(idx++, obj.isMaintainStdDeliv() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentsUseFunctions() ? "Y" : "N");
		stmt.setString(idx++, obj.isWearerWebPortal() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentsWebPortal() ? "Y" : "N");
		stmt.setString(idx++, obj.isOrderByDateWebPortal() ? "Y" : "N");
		stmt.setString(idx++, obj.isResidentialWebPortal() ? "Y" : "N");
		stmt.setString(idx++, obj.isStockCountWebPortal() ? "Y" : "N");
		stmt.setString(idx++, obj.isWorkOrderSupApprovalReq() ? "Y" : "N");
		// After the 15 option values, idx is 17 on create (key at 1) and 16 on store. The
		// parameters left are SYSTEMUSER_ID and TIMESTAMP, and on store also CUSTOMER_ID of the
		// where clause; in both cases that ends at 18, and the helper binds them from idx with id
		// and sysUserID.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerInternetOptions obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerInternetOptions obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerInternetOptions obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setWebWearersEmailAddress(rs.getString(idx++));
			obj.setWebWearersPassword(rs.getString(idx++));
			obj.setAutoApproveWebWorkOrder(rs.getInt(idx++));
			// Only the exact string 'Y' gives true; 'N', any other value or a NULL column gives
			// false.
			obj.setOrderSalesItems("Y".equals(rs.getString(idx++)));
			obj.setOrderGarments("Y".equals(rs.getString(idx++)));
			obj.setOrderLinen("Y".equals(rs.getString(idx++)));
			obj.setMaintainStockLevels("Y".equals(rs.getString(idx++)));
			obj.setMaintainStdDeliv("Y".equals(rs.getString(idx++)));
			obj.setGarmentsUseFunctions("Y".equals(rs.getString(idx++)));
			obj.setWearerWebPortal("Y".equals(rs.getString(idx++)));
			obj.setGarmentsWebPortal("Y".equals(rs.getString(idx++)));
			obj.setOrderByDateWebPortal("Y".equals(rs.getString(idx++)));
			obj.setResidentialWebPortal("Y".equals(rs.getString(idx++)));
			obj.setStockCountWebPortal("Y".equals(rs.getString(idx++)));
			obj.setWorkOrderSupApprovalReq("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * True when the customer (the options share its key) has internet options.
	 */
	public boolean existsInternetOptionsForCustomer(Transaction trans, long cioID) throws ServerArchipelException
	{
		// Selecting the key itself is enough: any returned row means the options exist, and an
		// empty list means they don't.
		return !StatementPDHelper.selectLongs(trans, "select CUSTOMER_ID from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?", Long.valueOf(cioID)).isEmpty();
	}

	/**
	 * Removes the internet options of the customer; a customer without them is no error.
	 */
	public void remove(Transaction trans, long customerID, boolean logNoDataFoundException) throws ServerArchipelException
	{
		// A customer without a row deletes nothing and raises nothing; the delete goes through the
		// helper rather than the REMOVE text, though both match on CUSTOMER_ID.
		StatementPDHelper.update(trans, "delete from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?", Long.valueOf(customerID));
	}
}
