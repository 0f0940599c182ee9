/*
 * Persists a customer's residential settings as one row keyed by the customer's own ID, so create
 * draws no new key. bind writes the forty setting columns shared by CREATE and STORE, and read
 * reads them back in LOAD's column order. Yes/no flags map to 'Y'/'N', and references to other
 * records are stored as IDs and read back as objects holding only that ID. Further single-value
 * lookups all go through queryLong, which returns -1 when there is no row or the value is NULL.
 * pdLabelLayout fills in the full label layout returned by getCodeLabelLayoutForResidentialItem.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The residential (PWB) settings of a customer, one row per customer under the ID of the
 * customer. Yes/no settings are stored as 'Y' / 'N'.
 */
@Repository
public class PDCustomerResidentialSettings extends PersistenceDelegate<CustomerResidentialSettings> implements IPDCustomerResidentialSettings {

	/**
	 * Must be set before getCodeLabelLayoutForResidentialItem runs, since that method loads the
	 * layout through it.
	 */
	private IPDLabelLayout pdLabelLayout;

	public PDCustomerResidentialSettings() {
		// The 43 parameters are the customer ID, the forty settings written by bind, the system
		// user and the timestamp.
		CREATE = "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, OUTSCANBULK, CUSTOMERCLIENTS, CAPPEDCLIENTINVOICE, RENTFORCLIENTS, INSCANBULKALLOWED, OUTREGISTRATION, ACCEPTOTHERCLIENTS, ALLOWINACTIVECLIENTS, LTXSORTINGMETHOD_ID, LABELLAYOUT_ID, ONETIMECHARGE, ALLOWUNKNOWNCLIENTS, ALLOWPOOLCLIENTS, INACTIVECLIENTSSERVICEDAYS, ENDUSERPRICELIST_ID, WEBPORTALBILLING, WEBPORTALDELAYEDPIECES, LABELPRINTER_ID, WEBPORTALLABELS, CLIENTINVOICEFORMLAYOUT_ID, EXCESSAMOUNTINVOICELAYOUT_ID, ACCEPTALLPRODUCT, PRINTSTICKERATPACKINGSTATION, PRINTWASHLIST, PRESORTCUSTOMER, RETURNITEMS, SORTORDER, OUTSCANSORT, REJECTONDEVICEFULL, SORTGROUP, FIRSTTIMEFREEOFCHARGELABELS, PRINTQTYRECEIVED, PRINTIDCODE, PRINTLATEPIECES, PRINTPRICEONDELNOTE, CLIENTDELNOTEFORMLAYOUT_ID, PRINTCLIENTDELIVERYNOTE, ONETIMECHARGEPRODUCT_ID, ALLOWCLIENTINVOICEEMAILING, DELIVERYNOTELAYOUT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(43) + ")";
		// The column order here must match read exactly, because read takes the values by
		// position.
		LOAD = "select OUTSCANBULK, CUSTOMERCLIENTS, CAPPEDCLIENTINVOICE, RENTFORCLIENTS, INSCANBULKALLOWED, OUTREGISTRATION, ACCEPTOTHERCLIENTS, ALLOWINACTIVECLIENTS, LTXSORTINGMETHOD_ID, LABELLAYOUT_ID, ONETIMECHARGE, ALLOWUNKNOWNCLIENTS, ALLOWPOOLCLIENTS, INACTIVECLIENTSSERVICEDAYS, ENDUSERPRICELIST_ID, WEBPORTALBILLING, WEBPORTALDELAYEDPIECES, LABELPRINTER_ID, WEBPORTALLABELS, CLIENTINVOICEFORMLAYOUT_ID, EXCESSAMOUNTINVOICELAYOUT_ID, ACCEPTALLPRODUCT, PRINTSTICKERATPACKINGSTATION, PRINTWASHLIST, PRESORTCUSTOMER, RETURNITEMS, SORTORDER, OUTSCANSORT, REJECTONDEVICEFULL, SORTGROUP, FIRSTTIMEFREEOFCHARGELABELS, PRINTQTYRECEIVED, PRINTIDCODE, PRINTLATEPIECES, PRINTPRICEONDELNOTE, CLIENTDELNOTEFORMLAYOUT_ID, PRINTCLIENTDELIVERYNOTE, ONETIMECHARGEPRODUCT_ID, ALLOWCLIENTINVOICEEMAILING, DELIVERYNOTELAYOUT_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ? ";
		// The 43 parameters are the forty settings, the system user, the timestamp and then the
		// customer key for the WHERE clause.
		STORE = "update CUSTOMERRESIDENTIALSETTINGS set OUTSCANBULK = ?, CUSTOMERCLIENTS = ?, CAPPEDCLIENTINVOICE = ?, RENTFORCLIENTS = ?, INSCANBULKALLOWED = ?, OUTREGISTRATION = ?, ACCEPTOTHERCLIENTS = ?, ALLOWINACTIVECLIENTS = ?, LTXSORTINGMETHOD_ID = ?, LABELLAYOUT_ID = ?, ONETIMECHARGE = ?, ALLOWUNKNOWNCLIENTS = ?, ALLOWPOOLCLIENTS = ?, INACTIVECLIENTSSERVICEDAYS = ?, ENDUSERPRICELIST_ID = ?, WEBPORTALBILLING = ?, WEBPORTALDELAYEDPIECES = ?, LABELPRINTER_ID = ?, WEBPORTALLABELS = ?, CLIENTINVOICEFORMLAYOUT_ID = ?, EXCESSAMOUNTINVOICELAYOUT_ID = ?, ACCEPTALLPRODUCT = ?, PRINTSTICKERATPACKINGSTATION = ?, PRINTWASHLIST = ?, PRESORTCUSTOMER = ?, RETURNITEMS = ?, SORTORDER = ?, OUTSCANSORT = ?, REJECTONDEVICEFULL = ?, SORTGROUP = ?, FIRSTTIMEFREEOFCHARGELABELS = ?, PRINTQTYRECEIVED = ?, PRINTIDCODE = ?, PRINTLATEPIECES = ?, PRINTPRICEONDELNOTE = ?, CLIENTDELNOTEFORMLAYOUT_ID = ?, PRINTCLIENTDELIVERYNOTE = ?, ONETIMECHARGEPRODUCT_ID = ?, ALLOWCLIENTINVOICEEMAILING = ?, DELIVERYNOTELAYOUT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? ";
		REMOVE = "delete from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ? ";
		TABLENAME = "CUSTOMERRESIDENTIALSETTINGS";
		// The key column is CUSTOMER_ID, so each customer has at most one row under its own ID.
		TABLENAME_ID = "CUSTOMER_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, CustomerResidentialSettings obj, long sysUserID) throws Exception {
		int idx = 1;
		// The key is the ID already set on the object, which is the customer's ID, so it must be
		// set before create is called.
		stmt.setLong(idx++, obj.getID());
		// bind starts at 2 and writes forty values, returning 42. The system user then goes to 42
		// and the timestamp to 43.
		idx = bind(stmt, idx, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, CustomerResidentialSettings obj, long sysUserID) throws Exception {
		// Starting at 1, bind returns 41, so the system user goes to 41, the timestamp to 42 and
		// the key to 43.
		int idx = bind(stmt, 1, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Writes the forty setting parameters from idx on and returns the next free index. Their order
	 * must follow the column order of both CREATE and STORE, since both share this method.
	 * Booleans become 'Y'/'N', numeric settings go as numbers, and references go through setID.
	 */
	private int bind(PreparedStatement stmt, int idx, CustomerResidentialSettings obj) throws SQLException {
		stmt.setString(idx++, obj.isOutscanBulk() ? "Y" : "N");
		stmt.setInt(idx++, obj.getCustomerClients());
		// This setting is bound as a byte, and read reads it back with getByte.
		stmt.setByte(idx++, obj.getCappedClientInvoice());
		stmt.setInt(idx++, obj.getRentForClients());
		stmt.setInt(idx++, obj.getInscanBulkAllowed());
		stmt.setInt(idx++, obj.getOutRegistration());
		stmt.setInt(idx++, obj.getAcceptOtherClients());
		stmt.setInt(idx++, obj.getAllowInactiveClients());
		setID(stmt, idx++, obj.getLtxSortingMethod());
		setID(stmt, idx++, obj.getLabelLayout());
		stmt.setInt(idx++, obj.getOneTimeCharge());
		stmt.setInt(idx++, obj.getAllowUnknownClients());
		stmt.setInt(idx++, obj.getAllowPoolClients());
		// A missing number of days is written as SQL NULL. read turns that back into null rather
		// than 0.
		if (obj.getInactiveClientsServiceDays() != null)
			stmt.setInt(idx++, obj.getInactiveClientsServiceDays().intValue());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		setID(stmt, idx++, obj.getEndUserPriceList());
		stmt.setInt(idx++, obj.getWebPortalBilling());
		stmt.setInt(idx++, obj.getWebPortalDelayedPieces());
		setID(stmt, idx++, obj.getLabelPrinter());
		stmt.setInt(idx++, obj.getWebPortalLabels());
		setID(stmt, idx++, obj.getClientInvoiceFormLayout());
		setID(stmt, idx++, obj.getExcessAmountInvoiceLayout());
		stmt.setString(idx++, obj.isAcceptAllProducts() ? "Y" : "N");
		stmt.setString(idx++, obj.isPrintStickerAtPackingStation() ? "Y" : "N");
		stmt.setString(idx++, obj.isPrintWashList() ? "Y" : "N");
		stmt.setString(idx++, obj.isPresortCustomer() ? "Y" : "N");
		stmt.setInt(idx++, obj.getReturnItems());
		stmt.setInt(idx++, obj.getSortOrder());
		stmt.setInt(idx++, obj.getOutScanSort());
		stmt.setString(idx++, obj.isRejectOnDeviceFull() ? "Y" : "N");
		// The sort group string is passed through unchanged.
		stmt.setString(idx++, obj.getSortGroup());
		stmt.setInt(idx++, obj.getFirstTimeFreeOfChargeLabels());
		stmt.setString(idx++, obj.isPrintQtyReceived() ? "Y" : "N");
		stmt.setString(idx++, obj.isPrintIDCode() ? "Y" : "N");
		stmt.setString(idx++, obj.isPrintLatePieces() ? "Y" : "N");
		stmt.setInt(idx++, obj.getPrintPriceOnDelNote());
		setID(stmt, idx++, obj.getClientDelNoteFormLayout());
		stmt.setInt(idx++, obj.getPrintClientDeliveryNote());
		setID(stmt, idx++, obj.getOneTimeChargeProduct());
		stmt.setString(idx++, obj.isAllowClientInvoiceEmailing() ? "Y" : "N");
		setID(stmt, idx++, obj.getDeliveryNoteLayout());
		return idx;
	}

	/**
	 * A null reference or one whose ID is 0 or below is stored as NULL, so read gives null back.
	 * For example, a LabelLayout with ID 0 is saved as no label layout at all.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, CustomerResidentialSettings obj) throws Exception {
		// The only LOAD parameter is the customer ID.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A customer without a settings row is reported as an SQLException carrying
			// NO_DATA_FOUND.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads the LOAD columns by position. For the yes/no columns, only 'Y' gives true, so 'N',
	 * NULL or any other value reads as false.
	 */
	private void read(ResultSet rs, CustomerResidentialSettings obj) throws SQLException {
		int idx = 1;
		obj.setOutscanBulk("Y".equals(rs.getString(idx++)));
		obj.setCustomerClients(rs.getInt(idx++));
		obj.setCappedClientInvoice(rs.getByte(idx++));
		obj.setRentForClients(rs.getInt(idx++));
		obj.setInscanBulkAllowed(rs.getInt(idx++));
		obj.setOutRegistration(rs.getInt(idx++));
		obj.setAcceptOtherClients(rs.getInt(idx++));
		obj.setAllowInactiveClients(rs.getInt(idx++));
		// wasNull describes the last column read, so it must follow this getLong directly. getLong
		// returns 0 for NULL, and only wasNull tells a missing reference apart from an ID of 0.
		long ltxSortingMethodID = rs.getLong(idx++);
		obj.setLtxSortingMethod(rs.wasNull() ? null : new LTXSortingMethod(ltxSortingMethodID));
		long labelLayoutID = rs.getLong(idx++);
		obj.setLabelLayout(rs.wasNull() ? null : new LabelLayout(labelLayoutID));
		obj.setOneTimeCharge(rs.getInt(idx++));
		obj.setAllowUnknownClients(rs.getInt(idx++));
		obj.setAllowPoolClients(rs.getInt(idx++));
		// NULL becomes a null Integer, which keeps "not set" distinct from 0 days.
		int inactiveClientsServiceDays = rs.getInt(idx++);
		obj.setInactiveClientsServiceDays(rs.wasNull() ? null : Integer.valueOf(inactiveClientsServiceDays));
		long endUserPriceListID = rs.getLong(idx++);
		obj.setEndUserPriceList(rs.wasNull() ? null : new GeneralPriceList(endUserPriceListID));
		obj.setWebPortalBilling(rs.getInt(idx++));
		obj.setWebPortalDelayedPieces(rs.getInt(idx++));
		long labelPrinterID = rs.getLong(idx++);
		obj.setLabelPrinter(rs.wasNull() ? null : new LabelPrinter(labelPrinterID));
		obj.setWebPortalLabels(rs.getInt(idx++));
		long clientInvoiceFormLayoutID = rs.getLong(idx++);
		obj.setClientInvoiceFormLayout(rs.wasNull() ? null : new FormLayout(clientInvoiceFormLayoutID));
		long excessAmountInvoiceLayoutID = rs.getLong(idx++);
		obj.setExcessAmountInvoiceLayout(rs.wasNull() ? null : new FormLayout(excessAmountInvoiceLayoutID));
		obj.setAcceptAllProducts("Y".equals(rs.getString(idx++)));
		obj.setPrintStickerAtPackingStation("Y".equals(rs.getString(idx++)));
		obj.setPrintWashList("Y".equals(rs.getString(idx++)));
		obj.setPresortCustomer("Y".equals(rs.getString(idx++)));
		// Numeric settings are read with getInt and no wasNull check, so a NULL value reads as 0.
		obj.setReturnItems(rs.getInt(idx++));
		obj.setSortOrder(rs.getInt(idx++));
		obj.setOutScanSort(rs.getInt(idx++));
		obj.setRejectOnDeviceFull("Y".equals(rs.getString(idx++)));
		obj.setSortGroup(rs.getString(idx++));
		obj.setFirstTimeFreeOfChargeLabels(rs.getInt(idx++));
		obj.setPrintQtyReceived("Y".equals(rs.getString(idx++)));
		obj.setPrintIDCode("Y".equals(rs.getString(idx++)));
		obj.setPrintLatePieces("Y".equals(rs.getString(idx++)));
		obj.setPrintPriceOnDelNote(rs.getInt(idx++));
		long clientDelNoteFormLayoutID = rs.getLong(idx++);
		obj.setClientDelNoteFormLayout(rs.wasNull() ? null : new FormLayout(clientDelNoteFormLayoutID));
		obj.setPrintClientDeliveryNote(rs.getInt(idx++));
		long oneTimeChargeProductID = rs.getLong(idx++);
		obj.setOneTimeChargeProduct(rs.wasNull() ? null : new Product(oneTimeChargeProductID));
		obj.setAllowClientInvoiceEmailing("Y".equals(rs.getString(idx++)));
		long deliveryNoteLayoutID = rs.getLong(idx++);
		obj.setDeliveryNoteLayout(rs.wasNull() ? null : new FormLayout(deliveryNoteLayoutID));
		// System user and timestamp are the last two LOAD columns.
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * The code label layout of the customer of the residential item (its name label layout with
	 * nameLabel); null when the customer has none.
	 */
	public LabelLayout getCodeLabelLayoutForResidentialItem(Transaction trans, long uniqueResidentialItemID, boolean nameLabel) throws ServerArchipelException {
		// Follows item to client to customer to residential settings to get the settings' label
		// layout. This query runs even when nameLabel is set.
		long id = queryLong(trans, "select CRS.LABELLAYOUT_ID from CUSTOMERRESIDENTIALSETTINGS CRS, CLIENT CL, UNIQUERESIDENTIALITEM URI "
				+ " where URI.UNIQUERESIDENTIALITEM_ID = ? and URI.CLIENT_ID = CL.CLIENT_ID and CL.CUSTOMER_ID = CRS.CUSTOMER_ID", uniqueResidentialItemID);
		// With nameLabel, the customer's own name label layout replaces the settings' value, and
		// the first result is discarded.
		if (nameLabel)
			id = queryLong(trans, "select C.NAMELABELLAYOUT_ID from CUSTOMER C, CLIENT CL, UNIQUERESIDENTIALITEM URI "
					+ " where URI.UNIQUERESIDENTIALITEM_ID = ? and URI.CLIENT_ID = CL.CLIENT_ID and CL.CUSTOMER_ID = C.CUSTOMER_ID", uniqueResidentialItemID);
		// queryLong gives -1 for no row or a NULL column, and 0 is treated the same way, so all
		// three return null.
		if (id <= 0)
			return null;
		LabelLayout layout = new LabelLayout(id);
		// Loads the full layout within the same transaction.
		pdLabelLayout.loadInfo(trans, layout);
		return layout;
	}

	/**
	 * The customer of the invoice when its residential settings name an end user price list; -1
	 * otherwise.
	 */
	public long getCustomerForEndUserPriceListDefined(Transaction trans, long invoiceNumber) throws ServerArchipelException {
		// Returns the invoice's customer only when that customer has a settings row naming an end
		// user price list. It returns -1 when the invoice, the row or the price list is missing.
		return queryLong(trans, "select CRS.CUSTOMER_ID from CUSTOMERRESIDENTIALSETTINGS CRS, INVOICEHEADER IH "
				+ " where IH.INVOICENUMBER = ? and IH.CUSTOMER_ID = CRS.CUSTOMER_ID and CRS.ENDUSERPRICELIST_ID is not null", invoiceNumber);
	}

	/** True when the customer of the client is a presort customer. */
	public boolean clientHasPresortCustomer(Transaction trans, long clientID) throws ServerArchipelException {
		// No matching row makes queryLong return -1, which compares as false.
		return queryLong(trans, "select 1 from CUSTOMERRESIDENTIALSETTINGS CRS, CLIENT CL "
				+ " where CL.CLIENT_ID = ? and CL.CUSTOMER_ID = CRS.CUSTOMER_ID and CRS.PRESORTCUSTOMER = 'Y'", clientID) == 1;
	}

	/** True when the customer prints stickers at the packing station. */
	public boolean getCustomerPrintStickerAtPackingStation(Transaction trans, long customerID) throws ServerArchipelException {
		// Returns false both when the flag is not 'Y' and when the customer has no settings row.
		return queryLong(trans, "select 1 from CUSTOMERRESIDENTIALSETTINGS CRS where CRS.CUSTOMER_ID = ? and CRS.PRINTSTICKERATPACKINGSTATION = 'Y'", customerID) == 1;
	}

	/** The first column of the first row of the query with one long parameter; -1 when none. */
	private long queryLong(Transaction trans, String sql, long param) throws ServerArchipelException {
		// Only the first row is read. No row and a NULL value both give -1, so a stored value of
		// -1 cannot be told apart from them.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, param);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long value = rs.getLong(1);
				return rs.wasNull() ? -1 : value;
			}
		} catch (SQLException e) {
			// If ExceptionHandlerServer.handle returns instead of throwing, execution falls
			// through to the final -1.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}
}
