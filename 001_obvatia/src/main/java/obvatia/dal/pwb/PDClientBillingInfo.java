/*
 * Maps ClientBillingInfo to CLIENTBILLINGINFO, one row keyed by the client's own ID, and serves
 * billing queries about clients. All the SQL strings are built from FIELDS, and bind and read walk
 * those thirteen columns in the same order, so a column change must be made in FIELDS, bind and
 * read together. getDebtors collects client IDs, closes its statement, then loads each client
 * through pdClient and attaches its billing info with loadDetailsForFibu.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * How a client is invoiced (CLIENTBILLINGINFO, one row under the ID of the client): invoice
 * category, to whom and how the invoices go, payment, bank, insurance and debtor number.
 */
@Repository
public class PDClientBillingInfo extends PersistenceDelegate<ClientBillingInfo> implements IPDClientBillingInfo {

	/**
	 * Thirteen columns. CREATE puts CLIENT_ID before them and SYSTEMUSER_ID and TIMESTAMP after
	 * them, giving 16 placeholders.
	 */
	private static final String FIELDS = "CLIENTINVOICECATEGORY_ID, SENDINVOICETO, PAYMENTTYPE, BANKINSTITUTION_ID, IBANNUMBER, LAUNDRYBANKINSTITUTION_ID, "
			+ "INSURANCEPOLICYNUMBER, INVOICEAPPENDEXCESSAMOUNTS, INSURANCECOMPANY_ID, DEBTORNR, SENDINVOICEBY, LABELSFREEOFCHARGE, BANKACCOUNT";

	public PDClientBillingInfo() {
		CREATE = "insert into CLIENTBILLINGINFO (CLIENT_ID, " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(16) + ")";
		LOAD = "select " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP from CLIENTBILLINGINFO where CLIENT_ID = ? ";
		// replace turns each comma into " = ?," and the appended " = ?" completes the last column;
		// example: "A, B" becomes "A = ?, B" and then "A = ?, B = ?".
		STORE = "update CLIENTBILLINGINFO set " + FIELDS.replace(",", " = ?,") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENT_ID = ? ";
		REMOVE = "delete from CLIENTBILLINGINFO where CLIENT_ID = ? ";
		TABLENAME = "CLIENTBILLINGINFO";
		// The key is CLIENT_ID, so a billing row shares its ID with its client.
		TABLENAME_ID = "CLIENT_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, ClientBillingInfo obj, long sysUserID) throws Exception {
		// No ID is generated; the row takes the client ID already on obj, which is also the return
		// value.
		stmt.setLong(1, obj.getID());
		// bind starts after the ID at index 2 and returns the next free index, 15, where the
		// system user and then the timestamp go.
		int idx = bind(stmt, 2, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, ClientBillingInfo obj, long sysUserID) throws Exception {
		// Starting at 1, bind returns 14; the system user, timestamp and then the where-clause ID
		// fill 14 to 16.
		int idx = bind(stmt, 1, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private int bind(PreparedStatement stmt, int idx, ClientBillingInfo obj) throws SQLException {
		// Each reference goes through setID, so a missing or unsaved object is stored as NULL.
		setID(stmt, idx++, obj.getInvoiceCategory());
		stmt.setInt(idx++, obj.getSendInvoiceTo());
		stmt.setInt(idx++, obj.getPaymentType());
		setID(stmt, idx++, obj.getBankInstitution());
		stmt.setString(idx++, obj.getIbanNumber());
		setID(stmt, idx++, obj.getLaundryBankInstitution());
		stmt.setString(idx++, obj.getInsurancePolicyNumber());
		stmt.setInt(idx++, obj.getInvoiceAppendExcessAmounts());
		// The insurance company is written only when it is a PersistentObject; any other object,
		// or none, is written as NULL.
		setID(stmt, idx++, obj.getInsuranceCompany() instanceof PersistentObject ? (PersistentObject) obj.getInsuranceCompany() : null);
		stmt.setInt(idx++, obj.getDebtorNr());
		stmt.setInt(idx++, obj.getSendInvoiceBy());
		stmt.setInt(idx++, obj.getLabelsFreeOfCharge());
		stmt.setString(idx++, obj.getBankAccount());
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
		// An ID of 0 or less counts as unset, so unsaved objects become NULL rather than 0.
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ClientBillingInfo obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD does not select CLIENT_ID, so the fields start at column 1.
			read(rs, 1, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, int idx, ClientBillingInfo obj) throws SQLException {
		// wasNull separates NULL from 0, so missing references come back as null objects. This is
		// the reverse of setID.
		long id = rs.getLong(idx++);
		obj.setInvoiceCategory(rs.wasNull() ? null : new ClientInvoiceCategory(id));
		obj.setSendInvoiceTo(rs.getByte(idx++));
		obj.setPaymentType(rs.getInt(idx++));
		id = rs.getLong(idx++);
		obj.setBankInstitution(rs.wasNull() ? null : new BankInstitution(id));
		obj.setIbanNumber(rs.getString(idx++));
		id = rs.getLong(idx++);
		obj.setLaundryBankInstitution(rs.wasNull() ? null : new BankInstitution(id));
		obj.setInsurancePolicyNumber(rs.getString(idx++));
		obj.setInvoiceAppendExcessAmounts(rs.getByte(idx++));
		id = rs.getLong(idx++);
		// The insurance company comes back as a Customer holding only its ID, whatever type was
		// stored.
		obj.setInsuranceCompany(rs.wasNull() ? null : new Customer(id));
		obj.setDebtorNr(rs.getInt(idx++));
		obj.setSendInvoiceBy(rs.getInt(idx++));
		obj.setLabelsFreeOfCharge(rs.getInt(idx++));
		obj.setBankAccount(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/** The invoices of the client go to the web user (its send invoice to becomes 'web user'). */
	public void updateSendInvoiceTo(Transaction trans, long clientID, long webUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Only SENDINVOICETOWEBUSER_ID and the audit columns are written. The update count is
			// not checked, so an unknown client changes nothing and raises nothing.
			stmt = trans.getConnection().prepareStatement("update CLIENTBILLINGINFO set SENDINVOICETOWEBUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENT_ID = ? ");
			// A webUserID of 0 or less clears the link to NULL.
			if (webUserID > 0)
				stmt.setLong(1, webUserID);
			else
				stmt.setNull(1, Types.NUMERIC);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, clientID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The client with its billing info, for the export to the bookkeeping. */
	public void loadDetailsForFibu(Transaction trans, Client client) throws ServerArchipelException {
		ClientBillingInfo cbi = new ClientBillingInfo(client.getID());
		// The inherited Transaction overload of loadInfo is used, so a client with no billing row
		// ends in NO_DATA_FOUND.
		loadInfo(trans, cbi);
		client.setBillingInfo(cbi);
	}

	/** The clients with a debtor number (the one client, when given), for the bookkeeping system. */
	public ArrayList getAllDebtorsForBookkeeppingSystem(Transaction trans, long clientID) throws ServerArchipelException {
		return getDebtors(trans, clientID);
	}

	/** The clients with a debtor number (the one client, when given), for the FIBU export. */
	public ArrayList getAllDebtorsForBookkeeppingFibu(Transaction trans, long clientID) throws ServerArchipelException {
		return getDebtors(trans, clientID);
	}

	/**
	 * Both public debtor methods return the same list of fully loaded Client objects.
	 */
	private ArrayList getDebtors(Transaction trans, long clientID) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A clientID of -1 selects every client with a positive debtor number; any other value
			// keeps only that client, still only when its debtor number is positive. Rows come in
			// debtor-number order.
			stmt = trans.getConnection().prepareStatement("select CBI.CLIENT_ID from CLIENTBILLINGINFO CBI where CBI.DEBTORNR > 0 and (CBI.CLIENT_ID = ? or ? = -1) order by CBI.DEBTORNR");
			stmt.setLong(1, clientID);
			stmt.setLong(2, clientID);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList clients = new ArrayList();
		// Clients are loaded only after the ID query is closed, so none of these loads runs while
		// this cursor is open. Each client is loaded with its billing info.
		for (Long id : ids) {
			Client client = pdClient.getClientByID(trans, id.longValue());
			loadDetailsForFibu(trans, client);
			clients.add(client);
		}
		return clients;
	}

	/** True when the customer is an insurance company. */
	public boolean isInsuranceCompany(Transaction trans, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select 1 from CUSTOMER where CUSTOMER_ID = ? and INSURANCECOMPANY = 'Y' ");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// An existence test: one row means the customer is flagged as an insurance company.
			return rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an SQLException, if handle returns instead of throwing.
		return false;
	}

	/**
	 * Loads each debtor client by ID in getDebtors.
	 */
	private IPDClient pdClient;
}
