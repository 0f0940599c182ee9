/*
 * Maps the billing information of one customer to its single CUSTOMERBILLINGINFO row. The row's
 * key, CUSTOMER_ID, is the customer's own key, so create draws no new key. The constructor builds
 * the insert, update and select statements from one column list, and createOrStore and
 * readDataIntoObject walk that list in the same order with a running parameter index. References
 * to other rows are written as their keys, or NULL when absent, and are read back as objects that
 * carry only their key; loadDetails then fills the invoice address and payment terms. The invoice
 * address is written before the billing row on both create and store.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.CustomerCreditHistory;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the billing information of a customer that is a debtor: one row per
 * customer, keyed by the customer.
 */
@Repository
public class PDCustomerBillingInfo extends PersistenceDelegate<CustomerBillingInfo> implements IPDCustomerBillingInfo
{
	// the columns after the key, in the order of CREATE, STORE and LOAD
	private static final String COLUMNS = "BANKACCOUNT, STATEMENTCUTOFFDATE, STATEMENTFREQUENCY_ID, CONTACTPERSON_ID, INVOICEADDRESS_ID, FINANCECHARGEDAYS, PAYMENTTERMS_ID, PAYBYCUSTOMER, CONSOLIDATEDINVOICE, SENDINVOICEBY, SENDINVOICEBYEMAIL, SENDINVOICEBYFAX, STATEMENTCOPIES, SENDSTATEMENT, BANKINSTITUTION_ID, LAUNDRYBANKINSTITUTION_ID, PRINTINVOICE, CUSTOMERROLE, FINANCECHARGEPUTON, GENERATEPAYMENT, STATEMENTPERCUSTOMER, STATEMENTLAYOUT_ID, CREDITSQUEEZEPERC, PAYBYCUSTOMER_LINK_ID, CREDITLIMIT, SENDDIRECTINVOICEBYEMAIL, SENDDIRECTINVOICEBYFAX, DISTRICTNUMBER, STATEMENTFLAGNUMBER, PROFILENUMBERTEXT, CONSOLIDATEDINVOICELAYOUT_ID, EXTRANAME1, EXTRANAME2, SENDSTATEMENTBYEMAIL, SENDSTATEMENTBYFAX, ATTACHINVOICECOPIES, COLLECTIONRESPONSIBLE_ID, DELINQUENTMARKAFTER, CONSOLIDATEDREPORTINV, CREDITCARDINFO, IBANNO, SEPAAUTHORIZATIONNUMBER, SEPAENDDATE";

	public PDCustomerBillingInfo()
	{
		TABLENAME = "CUSTOMERBILLINGINFO";
		TABLENAME_ID = "CUSTOMER_ID";
		// 46 values in all: the key first, then the 43 columns of COLUMNS, then SYSTEMUSER_ID and
		// TIMESTAMP.
		CREATE = "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(46) + ")";
		// The replace turns each separator into an assignment, so "BANKACCOUNT,
		// STATEMENTCUTOFFDATE" becomes "BANKACCOUNT = ?, STATEMENTCUTOFFDATE". The appended " = ?"
		// gives the last column its own placeholder, and the key is the 46th and last parameter.
		STORE = "update CUSTOMERBILLINGINFO set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		// The key is not selected, so readDataIntoObject reads BANKACCOUNT at index 1 and the user
		// and timestamp at 44 and 45.
		LOAD = "select " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?";
		// Reads the user and timestamp of the row while locking it for update.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGINFO where CUSTOMER_ID = ? for update";
	}

	// a reference without a row (id <= 0) is stored as null
	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		// Callers map a null reference to -1, so a missing reference and a reference object with a
		// key of 0 or less are both written as NULL.
		if (id <= 0)
			stmt.setNull(idx, Types.NUMERIC);
		else
			stmt.setLong(idx, id);
	}

	/**
	 * Shared by create and store: the key is the customer (the key of the object).
	 */
	private long createOrStore(PreparedStatement stmt, CustomerBillingInfo obj, long sysUserID, boolean createOperation) throws Exception
	{
		// The parameter order must match CREATE and STORE exactly. On create the key takes index
		// 1, the columns take 2 to 44, the user 45 and the timestamp 46. On store the columns take
		// 1 to 43, the user 44, the timestamp 45 and the key 46.
		int idx = 1;
		if (createOperation)
			stmt.setLong(idx++, obj.getID());
		stmt.setString(idx++, obj.getBankAccount());
		stmt.setDate(idx++, obj.getStatementCutOffDate());
		// Each reference goes through setID, and a null reference becomes -1 so that it is written
		// as NULL.
		setID(stmt, idx++, obj.getStatementFrequency() == null ? -1 : obj.getStatementFrequency().getID());
		setID(stmt, idx++, obj.getContactPerson() == null ? -1 : obj.getContactPerson().getID());
		setID(stmt, idx++, obj.getInvoiceAddress() == null ? -1 : obj.getInvoiceAddress().getID());
		stmt.setInt(idx++, obj.getFinanceChargeDays());
		setID(stmt, idx++, obj.getPaymentTerms() == null ? -1 : obj.getPaymentTerms().getID());
		stmt.setInt(idx++, obj.getPayByCustomerType());
		// Flags are stored as Y or N, and readDataIntoObject reads any value other than Y as
		// false.
		stmt.setString(idx++, obj.isConsolidatedInvoice() ? "Y" : "N");
		stmt.setInt(idx++, obj.getSendInvoiceBy());
		stmt.setString(idx++, obj.isSendInvoiceByEmail() ? "Y" : "N");
		stmt.setString(idx++, obj.isSendInvoiceByFax() ? "Y" : "N");
		stmt.setInt(idx++, obj.getStatementCopies());
		stmt.setInt(idx++, obj.getSendStatement());
		setID(stmt, idx++, obj.getBankInstitution() == null ? -1 : obj.getBankInstitution().getID());
		setID(stmt, idx++, obj.getLaundryBankInstitution() == null ? -1 : obj.getLaundryBankInstitution().getID());
		stmt.setInt(idx++, obj.getPrintInvoice());
		// Written as a single byte, which matches the getByte read in readDataIntoObject.
		stmt.setByte(idx++, obj.getCustomerRole());
		stmt.setInt(idx++, obj.getFinanceChargePutOn());
		stmt.setInt(idx++, obj.getGeneratePayment());
		stmt.setString(idx++, obj.isStatementPerCustomer() ? "Y" : "N");
		setID(stmt, idx++, obj.getStatementLayout() == null ? -1 : obj.getStatementLayout().getID());
		stmt.setDouble(idx++, obj.getCreditSqueezePerc());
		setID(stmt, idx++, obj.getPayByCustomer() == null ? -1 : obj.getPayByCustomer().getID());
		stmt.setDouble(idx++, obj.getCreditLimit());
		stmt.setString(idx++, obj.isSendDirectInvoiceByEmail() ? "Y" : "N");
		stmt.setString(idx++, obj.isSendDirectInvoiceByFax() ? "Y" : "N");
		stmt.setInt(idx++, obj.getDistrict());
		stmt.setInt(idx++, obj.getStatementFlagCode());
		stmt.setString(idx++, obj.getProfileNumber());
		setID(stmt, idx++, obj.getConsolidatedInvoiceLayout() == null ? -1 : obj.getConsolidatedInvoiceLayout().getID());
		stmt.setString(idx++, obj.getExtraname1());
		stmt.setString(idx++, obj.getExtraname2());
		stmt.setString(idx++, obj.isSendStatementByEMail() ? "Y" : "N");
		stmt.setString(idx++, obj.isSendStatementByFax() ? "Y" : "N");
		stmt.setString(idx++, obj.isAttachInvoiceCopies() ? "Y" : "N");
		setID(stmt, idx++, obj.getCollectionResponsible() == null ? -1 : obj.getCollectionResponsible().getID());
		stmt.setInt(idx++, obj.getDelinquentMarkAfter());
		stmt.setString(idx++, obj.isConsolidatedReportInv() ? "Y" : "N");
		stmt.setString(idx++, obj.getCreditCardInfo());
		stmt.setString(idx++, obj.getIbanno());
		stmt.setString(idx++, obj.getSEPAAuthorizationNumber());
		stmt.setDate(idx++, obj.getSEPAEndDate());
		stmt.setLong(idx++, sysUserID);
		// The same timestamp value is both written to the row and kept on the object, so the two
		// agree without a reload.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		// On store the key is bound last, for the where clause.
		if (!createOperation)
			stmt.setLong(idx++, obj.getID());
		// The row count is checked only for store; a failed insert surfaces as the driver's own
		// exception.
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Set only after the statement succeeded, so an exception leaves the object's previous
		// user and timestamp in place.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		// Returns the key the object came in with, which is the customer key.
		return obj.getID();
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerBillingInfo obj, long sysUserID) throws Exception
	{
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerBillingInfo obj, long sysUserID) throws Exception
	{
		// The returned key is dropped, because store keeps the object's existing key.
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerBillingInfo obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The row of the customer key is read column by column in LOAD order.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readDataIntoObject(rs, obj);
		}
		finally
		{
			// Only the result set is closed here; the statement is passed in by the caller and
			// left open.
			DbUtils.close(rs);
		}
	}

	private void readDataIntoObject(ResultSet rs, CustomerBillingInfo obj) throws SQLException
	{
		// Index 1 is BANKACCOUNT because LOAD does not select the key.
		int idx = 1;
		long id;
		obj.setBankAccount(rs.getString(idx++));
		obj.setStatementCutOffDate(rs.getDate(idx++));
		// getLong gives 0 for SQL NULL, so wasNull decides between no reference and a reference
		// that holds only its key.
		id = rs.getLong(idx++);
		obj.setStatementFrequency(rs.wasNull() ? null : new InvoiceFrequency(id));
		id = rs.getLong(idx++);
		obj.setContactPerson(rs.wasNull() ? null : new ContactPerson(id));
		id = rs.getLong(idx++);
		obj.setInvoiceAddress(rs.wasNull() ? null : new Address(id));
		obj.setFinanceChargeDays(rs.getInt(idx++));
		id = rs.getLong(idx++);
		obj.setPaymentTerms(rs.wasNull() ? null : new PaymentTerms(id));
		obj.setPayByCustomerType(rs.getInt(idx++));
		// Only Y gives true; N, any other text and NULL all give false.
		obj.setConsolidatedInvoice("Y".equals(rs.getString(idx++)));
		obj.setSendInvoiceBy(rs.getInt(idx++));
		obj.setSendInvoiceByEmail("Y".equals(rs.getString(idx++)));
		obj.setSendInvoiceByFax("Y".equals(rs.getString(idx++)));
		obj.setStatementCopies(rs.getInt(idx++));
		obj.setSendStatement(rs.getInt(idx++));
		id = rs.getLong(idx++);
		obj.setBankInstitution(rs.wasNull() ? null : new BankInstitution(id));
		id = rs.getLong(idx++);
		obj.setLaundryBankInstitution(rs.wasNull() ? null : new BankInstitution(id));
		obj.setPrintInvoice(rs.getInt(idx++));
		obj.setCustomerRole(rs.getByte(idx++));
		obj.setFinanceChargePutOn(rs.getInt(idx++));
		obj.setGeneratePayment(rs.getInt(idx++));
		obj.setStatementPerCustomer("Y".equals(rs.getString(idx++)));
		id = rs.getLong(idx++);
		obj.setStatementLayout(rs.wasNull() ? null : new FormLayout(id));
		obj.setCreditSqueezePerc(rs.getDouble(idx++));
		id = rs.getLong(idx++);
		obj.setPayByCustomer(rs.wasNull() ? null : new Customer(id));
		obj.setCreditLimit(rs.getDouble(idx++));
		obj.setSendDirectInvoiceByEmail("Y".equals(rs.getString(idx++)));
		obj.setSendDirectInvoiceByFax("Y".equals(rs.getString(idx++)));
		obj.setDistrict(rs.getInt(idx++));
		obj.setStatementFlagCode(rs.getInt(idx++));
		obj.setProfileNumber(rs.getString(idx++));
		id = rs.getLong(idx++);
		obj.setConsolidatedInvoiceLayout(rs.wasNull() ? null : new FormLayout(id));
		obj.setExtraname1(rs.getString(idx++));
		obj.setExtraname2(rs.getString(idx++));
		obj.setSendStatementByEMail("Y".equals(rs.getString(idx++)));
		obj.setSendStatementByFax("Y".equals(rs.getString(idx++)));
		obj.setAttachInvoiceCopies("Y".equals(rs.getString(idx++)));
		id = rs.getLong(idx++);
		obj.setCollectionResponsible(rs.wasNull() ? null : new Employee(id));
		obj.setDelinquentMarkAfter(rs.getInt(idx++));
		obj.setConsolidatedReportInv("Y".equals(rs.getString(idx++)));
		obj.setCreditCardInfo(rs.getString(idx++));
		obj.setIbanno(rs.getString(idx++));
		obj.setSEPAAuthorizationNumber(rs.getString(idx++));
		obj.setSEPAEndDate(rs.getDate(idx++));
		// The user and timestamp come after the 43 columns, at indexes 44 and 45.
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// The key is the customer's, so the customer reference is rebuilt from it instead of being
		// read from a column.
		obj.setCustomer(new Customer(obj.getID()));
	}

	/**
	 * loadInfo; with loadReferences also the payment terms, bank institutions and statement
	 * frequency with their own rows.
	 */
	public void loadInfo(Transaction trans, CustomerBillingInfo cbi, boolean loadReferences) throws ServerArchipelException
	{
		// Loads the full row first, so the payment terms reference exists before it is filled.
		loadInfo(trans, cbi);
		// Only the payment terms are loaded here, and only when loadReferences is set and the row
		// has terms.
		if (loadReferences && cbi.getPaymentTerms() != null)
			pdPaymentTerms.loadInfo(trans, cbi.getPaymentTerms());
	}

	/**
	 * The statement settings and the paying customer of the billing information only.
	 */
	public void loadMinimalInfo(Transaction trans, CustomerBillingInfo customerBillingInfo) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Reads five columns only; every other field of the object is left as it was.
			stmt = trans.getConnection().prepareStatement("select PAYBYCUSTOMER, PAYBYCUSTOMER_LINK_ID, SENDINVOICEBY, SENDSTATEMENT, STATEMENTFREQUENCY_ID " +
					"from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?");
			stmt.setLong(1, customerBillingInfo.getID());
			rs = stmt.executeQuery();
			// A missing row raises the no-data code, and that goes to the same handler as driver
			// errors.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			customerBillingInfo.setPayByCustomerType(rs.getInt(1));
			long id = rs.getLong(2);
			// A NULL link leaves the paying customer null, as readDataIntoObject does.
			customerBillingInfo.setPayByCustomer(rs.wasNull() ? null : new Customer(id));
			customerBillingInfo.setSendInvoiceBy(rs.getInt(3));
			customerBillingInfo.setSendStatement(rs.getInt(4));
			id = rs.getLong(5);
			customerBillingInfo.setStatementFrequency(rs.wasNull() ? null : new InvoiceFrequency(id));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Both are closed here because the statement was made here.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The credit history of the debtor (the transfer object holds its key only).
	 */
	public CustomerCreditHistory getCustomerCreditHistory(Transaction trans, long debtorID) throws ServerArchipelException
	{
		// No query is run and the transaction is not used; the object carries only the debtor key.
		return new CustomerCreditHistory(debtorID);
	}

	/**
	 * The invoice address of the billing information is written with it: created when it has no
	 * row yet, else stored.
	 */
	@Override
	protected void actionsBeforeCreatePO(Transaction trans, CustomerBillingInfo obj) throws ServerArchipelException
	{
		// Runs before the billing row is written, so the address row is written ahead of the row
		// that refers to it through INVOICEADDRESS_ID.
		writeInvoiceAddress(trans, obj);
	}

	@Override
	protected void actionsBeforeStorePO(Transaction trans, CustomerBillingInfo obj) throws ServerArchipelException
	{
		writeInvoiceAddress(trans, obj);
	}

	private void writeInvoiceAddress(Transaction trans, CustomerBillingInfo obj) throws ServerArchipelException
	{
		Address address = obj.getInvoiceAddress();
		if (address == null)
			return;
		// Same rule as setID: a key of 0 or less means the address has no row yet.
		if (address.getID() <= 0)
			pdAddress.create(trans, address);
		else
			pdAddress.store(trans, address);
	}

	/**
	 * The invoice address is loaded with the billing information (the billing tab shows it), and
	 * the payment terms with their code and descriptions (the sales order's Terms tab shows them).
	 */
	@Override
	public void loadDetails(Transaction trans, CustomerBillingInfo obj) throws ServerArchipelException
	{
		// readDataIntoObject leaves the address and payment terms holding only their keys; these
		// calls fill them from their own rows.
		if (obj.getInvoiceAddress() != null)
			pdAddress.loadInfo(trans, obj.getInvoiceAddress());
		if (obj.getPaymentTerms() != null)
			pdPaymentTerms.loadInfo(trans, obj.getPaymentTerms());
	}

	private IPDPaymentTerms pdPaymentTerms;

	private IPDAddress pdAddress;
}
