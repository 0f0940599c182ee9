/*
 * Maps client invoice categories to and from CLIENTINVOICECATEGORY, with their translated
 * descriptions kept in CLIENTINVOICECATEGORY_DESC through a DescriptionObjectPDHelper.
 * PersistenceDelegate runs the statements set in the constructor and hands loadInfo, create and
 * store a prepared statement. readData and bind share one column order, so a row read back matches
 * the row written. bind also stamps the object with its key and timestamp and writes the
 * descriptions, so both create and store keep them current. The web queries list a customer's
 * active categories, the clients billed in one, and whether any active category exists.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of ClientInvoiceCategory: the rows of table CLIENTINVOICECATEGORY (descriptions in
 * CLIENTINVOICECATEGORY_DESC), how the clients of a customer in the category are invoiced.
 */
@Repository
public class PDClientInvoiceCategory extends PersistenceDelegate<ClientInvoiceCategory> implements IPDClientInvoiceCategory {

	/**
	 * Key first, then the fields in the order readData reads them from column 2. The trailing
	 * space lets the from clause follow directly.
	 */
	private static final String COLUMNS = "CIC.CLIENTINVOICECATEGORY_ID, CIC.CODE, CIC.ACTIVE, CIC.INVOICETO, CIC.INVOICELABELS, CIC.MINIMUMINVOICEWEIGHT, "
			+ "CIC.MININVOICEAMOUNT, CIC.CREDITSQUEEZEPERC, CIC.PAYMENTTERMS_ID, CIC.BUSINESSUNIT_ID, CIC.SYSTEMUSER_ID, CIC.TIMESTAMP ";

	private final DescriptionObjectPDHelper pdDescriptionObject;
	private IPDClient pdClient;

	public PDClientInvoiceCategory() {
		TABLENAME = "CLIENTINVOICECATEGORY";
		TABLENAME_ID = "CLIENTINVOICECATEGORY_ID";
		// The key is the last insert column and the where column of the update, so one bind fills
		// both statements with the key bound last.
		CREATE = "insert into CLIENTINVOICECATEGORY (CODE, ACTIVE, INVOICETO, INVOICELABELS, MINIMUMINVOICEWEIGHT, MININVOICEAMOUNT, CREDITSQUEEZEPERC, "
				+ "PAYMENTTERMS_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP, CLIENTINVOICECATEGORY_ID) values (" + getParams(12) + ")";
		LOAD = "select " + COLUMNS + "from CLIENTINVOICECATEGORY CIC where CIC.CLIENTINVOICECATEGORY_ID = ?";
		STORE = "update CLIENTINVOICECATEGORY set CODE = ?, ACTIVE = ?, INVOICETO = ?, INVOICELABELS = ?, MINIMUMINVOICEWEIGHT = ?, MININVOICEAMOUNT = ?, "
				+ "CREDITSQUEEZEPERC = ?, PAYMENTTERMS_ID = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTINVOICECATEGORY_ID = ?";
		REMOVE = "delete from CLIENTINVOICECATEGORY where CLIENTINVOICECATEGORY_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("CLIENTINVOICECATEGORY_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ClientInvoiceCategory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A key with no row is reported as NO_DATA_FOUND rather than leaving the object
			// unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readData(rs, obj);
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	private void readData(ResultSet rs, ClientInvoiceCategory obj) throws SQLException {
		int col = 2;
		obj.setCode(rs.getString(col++));
		// Any value other than N, null included, reads as active; bind writes only Y or N.
		obj.setActive(!"N".equals(rs.getString(col++)));
		obj.setInvoiceTo(rs.getInt(col++));
		obj.setInvoiceLabels(rs.getInt(col++));
		obj.setMinimumInvoiceWeight(rs.getInt(col++));
		obj.setMinInvoiceAmount(rs.getDouble(col++));
		obj.setCreditSqueezePerc(rs.getInt(col++));
		// getLong returns 0 for SQL NULL, so wasNull is what tells a missing payment terms or
		// business unit apart from key 0. The references hold only the key.
		long id = rs.getLong(col++);
		obj.setPaymentTerms(rs.wasNull() ? null : new PaymentTerms(id));
		id = rs.getLong(col++);
		obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		obj.setSystemUserID(rs.getLong(col++));
		obj.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ClientInvoiceCategory obj, long sysUserID) throws Exception {
		// The new key is taken before binding because bind writes it into both the statement and
		// the object.
		long id = getTableNextID(conn, "CLIENTINVOICECATEGORY");
		bind(conn, stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ClientInvoiceCategory obj, long sysUserID) throws Exception {
		bind(conn, stmt, obj, sysUserID, obj.getID());
		// An update that touches no row, for example a category deleted meanwhile, raises
		// NO_DATA_FOUND instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private void bind(Connection conn, PreparedStatement stmt, ClientInvoiceCategory obj, long sysUserID, long id) throws SQLException {
		int col = 1;
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.isActive() ? "Y" : "N");
		stmt.setInt(col++, obj.getInvoiceTo());
		stmt.setInt(col++, obj.getInvoiceLabels());
		stmt.setInt(col++, obj.getMinimumInvoiceWeight());
		stmt.setDouble(col++, obj.getMinInvoiceAmount());
		stmt.setInt(col++, obj.getCreditSqueezePerc());
		// Absent references are bound as NUMERIC nulls, which readData turns back into null.
		if (obj.getPaymentTerms() != null) {
			stmt.setLong(col++, obj.getPaymentTerms().getID());
		} else {
			stmt.setNull(col++, Types.NUMERIC);
		}
		if (obj.getBusinessUnit() != null) {
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		} else {
			stmt.setNull(col++, Types.NUMERIC);
		}
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(col++, now);
		stmt.setLong(col++, id);
		obj.setTimestamp(now);
		obj.setID(id);
		// Descriptions are written here under the key, before the caller executes the category
		// statement itself.
		pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		// Description rows go before the category row, so none stay keyed to a deleted category.
		removeRecords(trans, "CLIENTINVOICECATEGORY_DESC", "CLIENTINVOICECATEGORY_ID", id);
	}

	/**
	 * The clients of the customer invoiced in the category, loaded.
	 */
	@Override
	public ArrayList getAllClientsPerClientInvoiceCategory(Transaction trans, long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Client keys are gathered and the statement closed first. Each client is then loaded by
		// pdClient with its own query, in client key order.
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			stmt = trans.getConnection().prepareStatement("select C.CLIENT_ID from CLIENT C, CLIENTBILLINGINFO CBI where C.CUSTOMER_ID = ? "
					+ "and CBI.CLIENT_ID = C.CLIENT_ID and CBI.CLIENTINVOICECATEGORY_ID = ? order by C.CLIENT_ID");
			stmt.setLong(1, customerID);
			stmt.setLong(2, clientInvoiceCategoryID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList<Client> result = new ArrayList<Client>();
		for (Long id : ids) {
			Client client = new Client(id.longValue());
			pdClient.loadInfo(trans, client);
			result.add(client);
		}
		return result;
	}

	/**
	 * The active invoice categories of the customer (with onlyDefault only its default one), with
	 * their descriptions, in the order of the code.
	 */
	@Override
	public ArrayList<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(Transaction trans, long customerID, boolean onlyDefault) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ClientInvoiceCategory> result = new ArrayList<ClientInvoiceCategory>();
		try {
			// With onlyDefault the DEFAULTCATEGORY filter is appended, so only default categories
			// remain. Inactive categories never appear either way.
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + "from CLIENTINVOICECATEGORY CIC where CIC.CUSTOMER_ID = ? and CIC.ACTIVE = 'Y'"
					+ (onlyDefault ? " and CIC.DEFAULTCATEGORY = 'Y'" : "") + " order by CIC.CODE");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 holds the key for the constructor, which is why readData starts at
				// column 2.
				ClientInvoiceCategory cic = new ClientInvoiceCategory(rs.getLong(1));
				readData(rs, cic);
				result.add(cic);
			}
			// Descriptions are loaded after all rows are read, with one helper call per category.
			for (ClientInvoiceCategory cic : result) {
				cic.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, cic.getID()));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Whether the customer has active client invoice categories (the web shows its clients'
	 * billing then).
	 */
	@Override
	public boolean showClientBillingTabOnWeb(Transaction trans, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select count(*) from CLIENTINVOICECATEGORY where CUSTOMER_ID = ? and ACTIVE = 'Y'");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// count(*) yields one row; any count above zero means the billing tab is shown.
			return rs.next() && rs.getLong(1) > 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns instead of throwing.
		return false;
	}
}
