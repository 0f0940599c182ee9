/*
 * Keeps a customer's down payments, each with an amount, a validity period and an optional cost
 * center and payment terms. The key is drawn from the table's sequence on create. Create and store
 * bind the same values through createOrStore, and loadInfo rebuilds the object with its references
 * as key-only objects. Removing a payment first deletes its invoice lines. The remaining queries
 * check a payment against the customer's other payments for overlapping periods and differing
 * terms, and list the customer's payments one load at a time.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerDownPayment extends PersistenceDelegate<CustomerDownPayment> implements IPDCustomerDownPayment
{
	public PDCustomerDownPayment()
	{
		TABLENAME = "CUSTOMERDOWNPAYMENT";
		TABLENAME_ID = "CUSTOMERDOWNPAYMENT_ID";
		CREATE = "insert into CUSTOMERDOWNPAYMENT (" +
				"CUSTOMERDOWNPAYMENT_ID, CUSTOMER_ID, AMOUNT, STARTDATE, ENDDATE, COSTCENTER_ID, PAYMENTTERMS_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update CUSTOMERDOWNPAYMENT set " +
				"CUSTOMER_ID = ?, AMOUNT = ?, STARTDATE = ?, ENDDATE = ?, COSTCENTER_ID = ?, PAYMENTTERMS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERDOWNPAYMENT_ID = ?";
		LOAD = "select " +
				"CUSTOMER_ID, AMOUNT, STARTDATE, ENDDATE, COSTCENTER_ID, PAYMENTTERMS_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERDOWNPAYMENT where CUSTOMERDOWNPAYMENT_ID = ?";
		REMOVE = "delete from CUSTOMERDOWNPAYMENT where CUSTOMERDOWNPAYMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDOWNPAYMENT where CUSTOMERDOWNPAYMENT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerDownPayment obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// Only a create draws a key, and it is set on the object before the insert. CREATE
			// takes the key as its first value, while STORE has it in the where clause.
			id = getTableNextID(conn, "CUSTOMERDOWNPAYMENT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing reference is written as NULL rather than as 0.
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		if (obj.getCostCenter() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCostCenter().getID());
		if (obj.getPaymentTerms() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getPaymentTerms().getID());
		// The values left to bind from idx on (the user, the timestamp and, for STORE, the key)
		// are passed to executeCreateOrStore. At this point idx is 8 of 9 for a create and 7 of 9
		// for a store.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerDownPayment obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerDownPayment obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerDownPayment obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			long customerID = rs.getLong(idx++);
			// getLong gives 0 for NULL, so wasNull decides between no reference and a key; cost
			// center and payment terms use the same pattern.
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setAmount(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			obj.setEndDate(rs.getDate(idx++));
			long costCenterID = rs.getLong(idx++);
			obj.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
			long paymentTermsID = rs.getLong(idx++);
			obj.setPaymentTerms(rs.wasNull() ? null : new PaymentTerms(paymentTermsID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The invoice lines of the down payment go with it.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// The lines are removed before the payment row itself, so no line is left referring to
			// a removed payment.
			stmt = trans.getConnection().prepareStatement("delete from CUSTOMERDOWNPAYMENTINVLINE where CUSTOMERDOWNPAYMENT_ID = ?");
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the first column of the first row, or 0 when there is no row or the SQLException was
	 * handled.
	 */
	private long count(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getLong(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Whether another down payment of the customer for the cost center (none: without cost
	 * center) runs in the period.
	 */
	public boolean existsCustomerDownPaymentOverlap(Transaction trans, long customerDownPaymentID, long customerID, long costCenterID, Date startDate, Date endDate) throws ServerArchipelException
	{
		// Two periods overlap when the other one starts on or before endDate and either has no end
		// or ends on or after startDate, so endDate is bound before startDate. For example, a
		// payment for days 10 to 20 meets another from day 15 with no end, since 15 <= 20. A cost
		// center of 0 or less is compared as 0, which matches the rows without one because
		// coalesce turns their NULL into 0. The payment itself is excluded by its key.
		return count(trans, "select count(*) from CUSTOMERDOWNPAYMENT where CUSTOMERDOWNPAYMENT_ID <> ? and CUSTOMER_ID = ? and coalesce(COSTCENTER_ID, 0) = ? "
				+ "and STARTDATE <= ? and (ENDDATE is null or ENDDATE >= ?)",
				Long.valueOf(customerDownPaymentID), Long.valueOf(customerID), Long.valueOf(costCenterID > 0 ? costCenterID : 0), endDate, startDate) > 0;
	}

	/**
	 * Whether another down payment of the customer has other payment terms.
	 */
	public boolean existsMultiplePaymentTerms(Transaction trans, long customerDownPaymentID, long customerID, long paymentTermsID) throws ServerArchipelException
	{
		// Payments without terms count as terms 0, so with paymentTermsID 0 only payments that
		// have terms are reported.
		return count(trans, "select count(*) from CUSTOMERDOWNPAYMENT where CUSTOMERDOWNPAYMENT_ID <> ? and CUSTOMER_ID = ? "
				+ "and coalesce(PAYMENTTERMS_ID, 0) <> ?", Long.valueOf(customerDownPaymentID), Long.valueOf(customerID), Long.valueOf(paymentTermsID)) > 0;
	}

	/**
	 * The down payments of the customer, the latest first.
	 */
	public ArrayList loadAll(Transaction trans, long cID) throws ServerArchipelException
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select CUSTOMERDOWNPAYMENT_ID from CUSTOMERDOWNPAYMENT where CUSTOMER_ID = ? order by STARTDATE desc");
			stmt.setLong(1, cID);
			rs = stmt.executeQuery();
			// The keys are gathered and the statement closed before any payment is loaded, so no
			// loadInfo runs while this result set is open.
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		ArrayList<CustomerDownPayment> list = new ArrayList<CustomerDownPayment>();
		for (Long id : ids)
		{
			// Each payment is read by its own query through loadInfo on the transaction.
			CustomerDownPayment cdp = new CustomerDownPayment(id.longValue());
			loadInfo(trans, cdp);
			list.add(cdp);
		}
		return list;
	}
}
