/*
 * Maps the payment component of a contract, its payment terms and finance charge settings, to
 * CONTRACTCOMPONENTPAYMENT, keyed by the contract's CONTRACT_ID. The constructor's SQL texts set
 * the column order that createOrStore binds and loadInfo reads, and StatementPDHelper finishes the
 * audit columns. As with the billing component, no key is generated, so the object's ID must be
 * its contract's id before create.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.ContractComponentPayment;
import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDContractComponentPayment extends PersistenceDelegate<ContractComponentPayment> implements IPDContractComponentPayment
{
	public PDContractComponentPayment()
	{
		TABLENAME = "CONTRACTCOMPONENTPAYMENT";
		TABLENAME_ID = "CONTRACT_ID";
		CREATE = "insert into CONTRACTCOMPONENTPAYMENT (" +
				"CONTRACT_ID, PAYMENTTERMS_ID, FINANCECHARGEDAYS, PUTFINANCECHARGEON, SYSTEMUSER_ID, " +
				"TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update CONTRACTCOMPONENTPAYMENT set " +
				"PAYMENTTERMS_ID = ?, FINANCECHARGEDAYS = ?, PUTFINANCECHARGEON = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where CONTRACT_ID = ?";
		LOAD = "select " +
				"PAYMENTTERMS_ID, FINANCECHARGEDAYS, PUTFINANCECHARGEON, SYSTEMUSER_ID, TIMESTAMP " +
				"from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContractComponentPayment obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The key is bound only on create, from the object's ID as given; on store it belongs
			// to the last placeholder, after the audit columns.
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// Payment terms are optional and become SQL NULL when absent.
		if (obj.getPaymentTerms() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getPaymentTerms().getID());
		// Both finance charge values are bound as plain ints with no NULL case; a NULL in the row
		// reads back in loadInfo as 0.
		stmt.setInt(idx++, obj.getFinanceChargeDays());
		stmt.setInt(idx++, obj.getPutFinanceChargeOn());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContractComponentPayment obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContractComponentPayment obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContractComponentPayment obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			long paymentTermsID = rs.getLong(idx++);
			// wasNull turns a NULL PAYMENTTERMS_ID into no payment terms, rather than a
			// PaymentTerms with id 0.
			obj.setPaymentTerms(rs.wasNull() ? null : new PaymentTerms(paymentTermsID));
			obj.setFinanceChargeDays(rs.getInt(idx++));
			obj.setPutFinanceChargeOn(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
