/*
 * Maps the billing component of a contract, its statement settings, to CONTRACTCOMPONENTBILLING.
 * That table's key is the contract's own CONTRACT_ID, not a generated id. createOrStore binds the
 * columns in the order of the constructor's SQL texts, writing booleans as "Y" or "N", and leaves
 * the audit columns to StatementPDHelper; loadInfo reads them back in LOAD's order.
 * getActiveBillingOrAllInclusiveContractID is a separate query on a transaction that finds which
 * contract with a billing component covers a customer on a date.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.ContractComponentBilling;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDContractComponentBilling extends PersistenceDelegate<ContractComponentBilling> implements IPDContractComponentBilling
{
	public PDContractComponentBilling()
	{
		TABLENAME = "CONTRACTCOMPONENTBILLING";
		TABLENAME_ID = "CONTRACT_ID";
		CREATE = "insert into CONTRACTCOMPONENTBILLING (" +
				"CONTRACT_ID, SENDSTATEMENTBYFAX, SENDSTATEMENTBYEMAIL, SENDSTATEMENT, STATEMENTFREQUENCY, " +
				"ATTACHINVOICECOPIES, STATEMENTPERCUSTOMER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update CONTRACTCOMPONENTBILLING set " +
				"SENDSTATEMENTBYFAX = ?, SENDSTATEMENTBYEMAIL = ?, SENDSTATEMENT = ?, STATEMENTFREQUENCY = ?, " +
				"ATTACHINVOICECOPIES = ?, STATEMENTPERCUSTOMER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CONTRACT_ID = ?";
		LOAD = "select " +
				"SENDSTATEMENTBYFAX, SENDSTATEMENTBYEMAIL, SENDSTATEMENT, STATEMENTFREQUENCY, ATTACHINVOICECOPIES, " +
				"STATEMENTPERCUSTOMER, SYSTEMUSER_ID, TIMESTAMP " +
				"from CONTRACTCOMPONENTBILLING where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTBILLING where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTBILLING where CONTRACT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContractComponentBilling obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// No key is drawn on create: the object's ID is bound as it stands, so the caller must set
		// it to the id of its contract before create.
		if (createOperation)
		{
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// Flags are stored as "Y" or "N". loadInfo reads only an exact "Y" as true, so NULL or any
		// other text comes back false.
		stmt.setString(idx++, obj.isSendStatementByFax() ? "Y" : "N");
		stmt.setString(idx++, obj.isSendStatementByEmail() ? "Y" : "N");
		// SENDSTATEMENT and STATEMENTFREQUENCY are passed through unchanged; a NULL SENDSTATEMENT
		// reads back as 0.
		stmt.setInt(idx++, obj.getSendStatement());
		stmt.setString(idx++, obj.getStatementFrequency());
		stmt.setString(idx++, obj.isAttachInvoiceCopies() ? "Y" : "N");
		stmt.setString(idx++, obj.isStatementPerCustomer() ? "Y" : "N");
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContractComponentBilling obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContractComponentBilling obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContractComponentBilling obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setSendStatementByFax("Y".equals(rs.getString(idx++)));
			obj.setSendStatementByEmail("Y".equals(rs.getString(idx++)));
			obj.setSendStatement(rs.getInt(idx++));
			obj.setStatementFrequency(rs.getString(idx++));
			obj.setAttachInvoiceCopies("Y".equals(rs.getString(idx++)));
			obj.setStatementPerCustomer("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Returns the contract that has a billing component and covers the customer on the date, or 0
	 * when there is none. The customer counts either as the contract's own customer or through a
	 * CONTRACTCUSTOMER link valid on that date. The contract must have started by the date and not
	 * have ended before it. A TERMINATIONDATE equal to the date excludes the contract, while an
	 * ENDDATE equal to it does not. A null date on any of these tests means no limit.
	 */
	public long getActiveBillingOrAllInclusiveContractID(obvatia.dal.Transaction trans, long customerID, java.sql.Date date) throws obvatia.exceptions.ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select C.CONTRACT_ID from CONTRACT C, CONTRACTCOMPONENTBILLING B"
					+ " where B.CONTRACT_ID = C.CONTRACT_ID"
					+ " and (C.CUSTOMER_ID = ? or exists (select 1 from CONTRACTCUSTOMER CC where CC.CONTRACT_ID = C.CONTRACT_ID"
					+ " and CC.CUSTOMER_ID = ? and (CC.STARTDATE is null or CC.STARTDATE <= ?) and (CC.ENDDATE is null or CC.ENDDATE >= ?)))"
					+ " and (C.STARTDATE is null or C.STARTDATE <= ?) and (C.ENDDATE is null or C.ENDDATE >= ?)"
					+ " and (C.TERMINATIONDATE is null or C.TERMINATIONDATE > ?)"
					+ " order by C.STARTDATE desc, C.CONTRACT_ID desc");
			stmt.setLong(1, customerID);
			stmt.setLong(2, customerID);
			// Placeholders 3 to 7 are the five date tests: the link's start and end, the
			// contract's start and end, and its termination. All five take the same date.
			for (int i = 3; i <= 7; i++)
				stmt.setDate(i, date);
			rs = stmt.executeQuery();
			// Only the first row is read. The order by makes it the latest started contract, and
			// on equal start dates the one with the higher CONTRACT_ID.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
