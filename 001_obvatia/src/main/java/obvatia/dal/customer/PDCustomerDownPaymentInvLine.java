/*
 * Stores the links between customer down payments and invoice lines in CUSTOMERDOWNPAYMENTINVLINE.
 * Each row holds a down payment, an invoice line and a credit invoice line, and has its own key.
 * Create and store share createOrStore, while loadInfo and the history query share readLine. All
 * of them bind and read by position, so the column order of FIELDS, CREATE and STORE must stay in
 * step with that code. getDBColumnByProperty turns criteria properties into column names for the
 * joined history query.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerDownPaymentInvLine extends PersistenceDelegate<CustomerDownPaymentInvLine> implements IPDCustomerDownPaymentInvLine
{
	/**
	 * readLine reads by position in this order: key, down payment, invoice line, credit line,
	 * user, timestamp. The CDPIL alias means every query using FIELDS must name the table CDPIL,
	 * as LOAD and the history query do.
	 */
	private static final String FIELDS = "CDPIL.CUSTOMERDOWNPAYMENTINVLINE_ID, CDPIL.CUSTOMERDOWNPAYMENT_ID, CDPIL.INVOICELINE_ID, CDPIL.CREDITINVOICELINE_ID, "
			+ "CDPIL.SYSTEMUSER_ID, CDPIL.TIMESTAMP ";

	public PDCustomerDownPaymentInvLine()
	{
		TABLENAME = "CUSTOMERDOWNPAYMENTINVLINE";
		TABLENAME_ID = "CUSTOMERDOWNPAYMENTINVLINE_ID";
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into CUSTOMERDOWNPAYMENTINVLINE (" +
				"CUSTOMERDOWNPAYMENTINVLINE_ID, CUSTOMERDOWNPAYMENT_ID, INVOICELINE_ID, CREDITINVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update CUSTOMERDOWNPAYMENTINVLINE set " +
				"CUSTOMERDOWNPAYMENT_ID = ?, INVOICELINE_ID = ?, CREDITINVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERDOWNPAYMENTINVLINE_ID = ?";
		LOAD = "select " + FIELDS + "from CUSTOMERDOWNPAYMENTINVLINE CDPIL where CDPIL.CUSTOMERDOWNPAYMENTINVLINE_ID = ?";
		REMOVE = "delete from CUSTOMERDOWNPAYMENTINVLINE where CUSTOMERDOWNPAYMENTINVLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDOWNPAYMENTINVLINE where CUSTOMERDOWNPAYMENTINVLINE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerDownPaymentInvLine obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// Create takes a key from getTableNextID and writes it back to the object, so the
			// caller sees the new ID. Store keeps the object's own key.
			id = getTableNextID(conn, "CUSTOMERDOWNPAYMENTINVLINE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		if (obj.getCustomerDownPayment() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomerDownPayment().getID());
		if (obj.getInvoiceLine() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getInvoiceLine().getID());
		if (obj.getCreditInvoiceLine() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCreditInvoiceLine().getID());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerDownPaymentInvLine obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerDownPaymentInvLine obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private void readLine(ResultSet rs, CustomerDownPaymentInvLine obj) throws SQLException
	{
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		// getLong returns 0 for a NULL column, so wasNull, checked right after each read, tells
		// "no reference" apart from ID 0. References come back as objects holding only the ID, and
		// both invoice lines are built as InvoiceLineVarious.
		long id = rs.getLong(idx++);
		obj.setCustomerDownPayment(rs.wasNull() ? null : new CustomerDownPayment(id));
		id = rs.getLong(idx++);
		obj.setInvoiceLine(rs.wasNull() ? null : new InvoiceLineVarious(id));
		id = rs.getLong(idx++);
		obj.setCreditInvoiceLine(rs.wasNull() ? null : new InvoiceLineVarious(id));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerDownPaymentInvLine obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readLine(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The column of a criteria field.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only the four known names are matched case-insensitively. Any other property is appended
		// to CDPIL. with its case as given, so invoiceLine_ID becomes CDPIL.invoiceLine_ID. The
		// CDP alias exists only in the history query, which joins CUSTOMERDOWNPAYMENT.
		String p = property.toLowerCase();
		if (p.equals("customer_id") || p.equals("customer"))
			return "CDP.CUSTOMER_ID";
		if (p.equals("customerdownpayment") || p.equals("customerdownpayment_id"))
			return "CDPIL.CUSTOMERDOWNPAYMENT_ID";
		return "CDPIL." + property;
	}

	/**
	 * The invoice lines of the down payments that the criteria select, the latest first.
	 */
	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<CustomerDownPaymentInvLine> list = new ArrayList<CustomerDownPaymentInvLine>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A null where clause adds neither a where nor the binding step, so every row comes
			// back. "Latest" here means the highest key.
			String where = getSQLWhere(sc);
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + "from CUSTOMERDOWNPAYMENTINVLINE CDPIL join CUSTOMERDOWNPAYMENT CDP "
					+ "on CDP.CUSTOMERDOWNPAYMENT_ID = CDPIL.CUSTOMERDOWNPAYMENT_ID" + (where == null ? "" : " where " + where)
					+ " order by CDPIL.CUSTOMERDOWNPAYMENTINVLINE_ID desc");
			if (where != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerDownPaymentInvLine line = new CustomerDownPaymentInvLine();
				readLine(rs, line);
				list.add(line);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
