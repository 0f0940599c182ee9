/*
 * Maps queued label print jobs to PRINTQUEUERESIDENTIALITEM rows and runs the bulk updates that
 * price them, bill them and mark them printed. The inherited create, store and loadInfo bind and
 * read columns strictly by position in the SQL strings set in the constructor, so those strings
 * and the three methods must change together. The other methods each run their own statement,
 * through the private update helper or a query on the transaction's connection, and stamp
 * TIMESTAMP with the current time. INVOICELINE_ID is written only by setLinesToInvoiced, and the
 * chargeable toggle reaches only rows where it is still null.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The residential item labels queued for printing, and their charge.
 */
@Repository
public class PDPrintQueueResidentialItem extends PersistenceDelegate<PrintQueueResidentialItem> implements IPDPrintQueueResidentialItem {

	/**
	 * Delegates used only by loadAdditionalPrintInformation to fill the related objects that
	 * loadInfo leaves holding just an ID.
	 */
	private IPDClient pdClient;
	private IPDCustomer pdCustomer;
	private IPDUniqueResidentialItem pdUniqueResidentialItem;
	private IPDBusinessUnit pdBusinessUnit;

	public PDPrintQueueResidentialItem() {
		// CREATE lists 21 columns, matching getParams(21); adding a column means raising that
		// count and adding a bind in create at the same position. LOAD and STORE leave the ID out
		// of their column lists because loadInfo and store bind it as the key, last in the case of
		// STORE.
		CREATE = "insert into PRINTQUEUERESIDENTIALITEM (PRINTQUEUERESIDENTIALITEM_ID, LABELPRINTER_ID, CREATIONDATE, LABELLAYOUT_ID, PROCESSED, UNIQUERESIDENTIALITEM_ID, CLIENT_ID, STATIONNUMBER, QUANTITY, AMOUNT, PRICE, PATCHPRICE, CLIENTDELIVERYNOTE_ID, CHARGEABLE, PREPRINTED, PATCHING, BUSINESSUNIT_ID, COSTCENTER_ID, INVOICEDBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(21) + ")";
		LOAD = "select LABELPRINTER_ID, CREATIONDATE, LABELLAYOUT_ID, PROCESSED, UNIQUERESIDENTIALITEM_ID, CLIENT_ID, STATIONNUMBER, QUANTITY, AMOUNT, PRICE, PATCHPRICE, CLIENTDELIVERYNOTE_ID, CHARGEABLE, PREPRINTED, PATCHING, BUSINESSUNIT_ID, COSTCENTER_ID, INVOICEDBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from PRINTQUEUERESIDENTIALITEM where PRINTQUEUERESIDENTIALITEM_ID = ? ";
		STORE = "update PRINTQUEUERESIDENTIALITEM set LABELPRINTER_ID = ?, CREATIONDATE = ?, LABELLAYOUT_ID = ?, PROCESSED = ?, UNIQUERESIDENTIALITEM_ID = ?, CLIENT_ID = ?, STATIONNUMBER = ?, QUANTITY = ?, AMOUNT = ?, PRICE = ?, PATCHPRICE = ?, CLIENTDELIVERYNOTE_ID = ?, CHARGEABLE = ?, PREPRINTED = ?, PATCHING = ?, BUSINESSUNIT_ID = ?, COSTCENTER_ID = ?, INVOICEDBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRINTQUEUERESIDENTIALITEM_ID = ? ";
		REMOVE = "delete from PRINTQUEUERESIDENTIALITEM where PRINTQUEUERESIDENTIALITEM_ID = ? ";
		TABLENAME = "PRINTQUEUERESIDENTIALITEM";
		TABLENAME_ID = "PRINTQUEUERESIDENTIALITEM_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, PrintQueueResidentialItem obj, long sysUserID) throws Exception {
		int idx = 1;
		// The ID is allocated before the insert and copied into obj only after execute succeeds,
		// so a failed insert leaves obj's ID untouched.
		long id = getTableNextID(con, "PRINTQUEUERESIDENTIALITEM");
		stmt.setLong(idx++, id);
		// Optional references go in as SQL NULL when absent and as their ID otherwise; primitive
		// values such as quantity, amount and patching are always written.
		if (obj.getLabelPrinter() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLabelPrinter().getID());
		stmt.setTimestamp(idx++, obj.getCreationDate());
		if (obj.getLabelLayout() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLabelLayout().getID());
		// Flags are stored as "Y" or "N" strings; loadInfo reads any value other than "Y" as
		// false.
		stmt.setString(idx++, obj.isProcessed() ? "Y" : "N");
		if (obj.getUniqueResidentialItem() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getUniqueResidentialItem().getID());
		if (obj.getClient() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getClient().getID());
		stmt.setString(idx++, obj.getStationNumber());
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setDouble(idx++, obj.getAmount());
		if (obj.getPrice() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setDouble(idx++, obj.getPrice().doubleValue());
		if (obj.getPatchPrice() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setDouble(idx++, obj.getPatchPrice().doubleValue());
		// A primitive long, so never NULL; updateClientDeliveryNote treats 0 or a negative value
		// here as no note yet.
		stmt.setLong(idx++, obj.getClientDeliveryNoteID());
		stmt.setString(idx++, obj.isChargeable() ? "Y" : "N");
		stmt.setString(idx++, obj.isPreprinted() ? "Y" : "N");
		stmt.setInt(idx++, obj.getPatching());
		if (obj.getBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBusinessUnit().getID());
		if (obj.getCostCenter() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getCostCenter().getID());
		if (obj.getInvoicedBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getInvoicedBusinessUnit().getID());
		// SYSTEMUSER_ID and TIMESTAMP come from the caller and the clock, so whatever user and
		// timestamp obj holds are not written.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, PrintQueueResidentialItem obj, long sysUserID) throws Exception {
		// Binds the same 20 values as create in the same order, then the ID as the where key in
		// 21st place.
		int idx = 1;
		if (obj.getLabelPrinter() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLabelPrinter().getID());
		stmt.setTimestamp(idx++, obj.getCreationDate());
		if (obj.getLabelLayout() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLabelLayout().getID());
		stmt.setString(idx++, obj.isProcessed() ? "Y" : "N");
		if (obj.getUniqueResidentialItem() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getUniqueResidentialItem().getID());
		if (obj.getClient() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getClient().getID());
		stmt.setString(idx++, obj.getStationNumber());
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setDouble(idx++, obj.getAmount());
		if (obj.getPrice() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setDouble(idx++, obj.getPrice().doubleValue());
		if (obj.getPatchPrice() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setDouble(idx++, obj.getPatchPrice().doubleValue());
		stmt.setLong(idx++, obj.getClientDeliveryNoteID());
		stmt.setString(idx++, obj.isChargeable() ? "Y" : "N");
		stmt.setString(idx++, obj.isPreprinted() ? "Y" : "N");
		stmt.setInt(idx++, obj.getPatching());
		if (obj.getBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBusinessUnit().getID());
		if (obj.getCostCenter() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getCostCenter().getID());
		if (obj.getInvoicedBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getInvoicedBusinessUnit().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// No matching row means the ID does not exist; that is raised as an SQLException carrying
		// NO_DATA_FOUND as its vendor code, which lets callers tell it apart from other failures.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, PrintQueueResidentialItem obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Columns are read in LOAD order. Each nullable ID is read with getLong and then
			// checked with wasNull, because getLong returns 0 for NULL; a present ID becomes an
			// object built from the ID alone, which loadAdditionalPrintInformation can fill later.
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setLabelPrinter(rs.wasNull() ? null : new LabelPrinter(id)); }
			obj.setCreationDate(rs.getTimestamp(idx++));
			{ long id = rs.getLong(idx++); obj.setLabelLayout(rs.wasNull() ? null : new LabelLayout(id)); }
			obj.setProcessed("Y".equals(rs.getString(idx++)));
			{ long id = rs.getLong(idx++); obj.setUniqueResidentialItem(rs.wasNull() ? null : new UniqueResidentialItem(id)); }
			{ long id = rs.getLong(idx++); obj.setClient(rs.wasNull() ? null : new Client(id)); }
			obj.setStationNumber(rs.getString(idx++));
			obj.setQuantity(rs.getInt(idx++));
			// AMOUNT is read as a primitive, so NULL becomes 0.0, whereas PRICE and PATCHPRICE
			// keep NULL as a null Double.
			obj.setAmount(rs.getDouble(idx++));
			{ double d = rs.getDouble(idx++); obj.setPrice(rs.wasNull() ? null : Double.valueOf(d)); }
			{ double d = rs.getDouble(idx++); obj.setPatchPrice(rs.wasNull() ? null : Double.valueOf(d)); }
			obj.setClientDeliveryNoteID(rs.getLong(idx++));
			obj.setChargeable("Y".equals(rs.getString(idx++)));
			obj.setPreprinted("Y".equals(rs.getString(idx++)));
			obj.setPatching(rs.getInt(idx++));
			{ long id = rs.getLong(idx++); obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id)); }
			{ long id = rs.getLong(idx++); obj.setCostCenter(rs.wasNull() ? null : new CostCenter(id)); }
			{ long id = rs.getLong(idx++); obj.setInvoicedBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id)); }
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds the values to the placeholders in order with setObject, a null binding SQL NULL, and
	 * returns the affected row count. On SQLException it passes the error to
	 * ExceptionHandlerServer.handle and, if that returns, yields 0; the statement is closed either
	 * way.
	 */
	private int update(Transaction trans, String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	/**
	 * Prices the chargeable labels of the client on the client delivery note: the patch price for
	 * patching labels, the label price for the others, times the quantity.
	 */
	public void updateAllPrintQueueResidentialItem(Transaction trans, long clientDeliveryNoteID, long clientID, double price, double patchPrice) throws ServerArchipelException {
		// Argument order follows the placeholders: patchPrice is bound twice, once to PATCHPRICE
		// and once to the THEN branch, and price once to PRICE and once to ELSE. Example: QUANTITY
		// 3 with PATCHING 1 and patchPrice 2.5 gives AMOUNT 7.5; QUANTITY 3 with PATCHING 0 and
		// price 1.2 gives 3.6. Rows that are not chargeable keep their old amount.
		update(trans, "update PRINTQUEUERESIDENTIALITEM set PRICE = ?, PATCHPRICE = ?, AMOUNT = QUANTITY * (case when PATCHING = 1 then ? else ? end), TIMESTAMP = ? "
				+ "where CLIENTDELIVERYNOTE_ID = ? and CLIENT_ID = ? and CHARGEABLE = 'Y'",
				Double.valueOf(price), Double.valueOf(patchPrice), Double.valueOf(patchPrice), Double.valueOf(price), new Timestamp(System.currentTimeMillis()),
				Long.valueOf(clientDeliveryNoteID), Long.valueOf(clientID));
	}

	/**
	 * Makes the labels of the clients that are not invoiced yet chargeable or not.
	 */
	@SuppressWarnings("rawtypes")
	public void updateAllPrintQueueResidentialItem(Transaction trans, ArrayList clientIDs, boolean charge) throws ServerArchipelException {
		// A null list is a no-op.
		if (clientIDs == null)
			return;
		for (Object clientID : clientIDs) {
			// Elements may be a PersistentObject, whose ID is used, or a Number; any other type
			// throws ClassCastException. One update statement runs per client.
			long id = clientID instanceof PersistentObject ? ((PersistentObject) clientID).getID() : ((Number) clientID).longValue();
			// Rows that already have an INVOICELINE_ID are skipped, so labels linked to an invoice
			// line keep their chargeable flag.
			update(trans, "update PRINTQUEUERESIDENTIALITEM set CHARGEABLE = ?, TIMESTAMP = ? where CLIENT_ID = ? and INVOICELINE_ID is null",
					charge ? "Y" : "N", new Timestamp(System.currentTimeMillis()), Long.valueOf(id));
		}
	}

	/**
	 * The amount of the chargeable labels of the client delivery note.
	 */
	public double getAmountForClientDeliveryNote(Transaction trans, long clientDeliveryNoteID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select sum(AMOUNT) from PRINTQUEUERESIDENTIALITEM where CLIENTDELIVERYNOTE_ID = ? and CHARGEABLE = 'Y'");
			stmt.setLong(1, clientDeliveryNoteID);
			rs = stmt.executeQuery();
			// SUM over no rows still returns one row holding NULL, which getDouble turns into 0,
			// so a note with no chargeable labels yields 0. The final return 0 is reached only
			// when the error handler returns.
			return rs.next() ? rs.getDouble(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Puts the labels of the residential item that are on no client delivery note yet on the note.
	 */
	public void updateClientDeliveryNote(Transaction trans, long uniqueResidentialItemID, long clientDeliveryNoteID) throws ServerArchipelException {
		// Only rows with no note, stored as NULL or as a value of 0 or below, are moved, so a
		// label already on note 17 stays there when its item is put on note 18.
		update(trans, "update PRINTQUEUERESIDENTIALITEM set CLIENTDELIVERYNOTE_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEM_ID = ? "
				+ "and (CLIENTDELIVERYNOTE_ID is null or CLIENTDELIVERYNOTE_ID <= 0)",
				Long.valueOf(clientDeliveryNoteID), new Timestamp(System.currentTimeMillis()), Long.valueOf(uniqueResidentialItemID));
	}

	/**
	 * Loads the queued label with its business unit and plant, residential item and client with its
	 * customer, which the label prints.
	 */
	public void loadAdditionalPrintInformation(Transaction trans, PrintQueueResidentialItem printQueueResidentialItem) throws ServerArchipelException {
		// loadInfo must run first: it sets the business unit, item and client as ID-only objects
		// that the calls below fill. A missing row surfaces as NO_DATA_FOUND from loadInfo.
		loadInfo(trans, printQueueResidentialItem);
		if (printQueueResidentialItem.getBusinessUnit() != null)
			pdBusinessUnit.loadInfoForPrintQueue(trans, printQueueResidentialItem.getBusinessUnit());
		if (printQueueResidentialItem.getUniqueResidentialItem() != null)
			pdUniqueResidentialItem.loadInfo(trans, printQueueResidentialItem.getUniqueResidentialItem());
		if (printQueueResidentialItem.getClient() != null) {
			// The client stub is replaced by the object getClientByID returns, and it is that
			// client's customer which is loaded next.
			printQueueResidentialItem.setClient(pdClient.getClientByID(trans, printQueueResidentialItem.getClient().getID()));
			pdCustomer.loadInfoForPrintQueue(trans, printQueueResidentialItem.getClient().getCustomer());
		}
	}

	public void setPrintQueueToProcessed(Transaction trans, long id) throws ServerArchipelException {
		// An ID with no row changes nothing and raises no error, because the row count is
		// discarded.
		update(trans, "update PRINTQUEUERESIDENTIALITEM set PROCESSED = 'Y', TIMESTAMP = ? where PRINTQUEUERESIDENTIALITEM_ID = ?",
				new Timestamp(System.currentTimeMillis()), Long.valueOf(id));
	}

	/**
	 * The labels queued for the client from the date on, newest first.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getPrintQueueResidentialItemsPerClient(Transaction trans, long clientID, Date date) throws ServerArchipelException {
		ArrayList items = new ArrayList();
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// With a null date the second parameter is NULL, "? is null" holds and every row of
			// the client is returned; otherwise only rows created at or after the date are
			// returned. Rows with the same CREATIONDATE are ordered by ID, highest first.
			stmt = trans.getConnection().prepareStatement("select PRINTQUEUERESIDENTIALITEM_ID from PRINTQUEUERESIDENTIALITEM where CLIENT_ID = ? "
					+ "and (? is null or CREATIONDATE >= ?) order by CREATIONDATE desc, PRINTQUEUERESIDENTIALITEM_ID desc");
			stmt.setLong(1, clientID);
			Timestamp from = date == null ? null : new Timestamp(date.getTime());
			// The same value is bound twice because the query uses it in two places.
			stmt.setTimestamp(2, from);
			stmt.setTimestamp(3, from);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// IDs are collected first, and each item is loaded only after the result set and statement
		// are closed, so the per-item queries run with no cursor left open. No matching rows give
		// an empty list.
		for (Long id : ids) {
			PrintQueueResidentialItem item = new PrintQueueResidentialItem(id.longValue());
			loadInfo(trans, item);
			items.add(item);
		}
		return items;
	}

	/**
	 * Links the labels to the invoice lines that charged them.
	 */
	@SuppressWarnings("rawtypes")
	public void setLinesToInvoiced(Transaction trans, ArrayList printResidentialLabelLines) throws ServerArchipelException {
		if (printResidentialLabelLines == null)
			return;
		for (Object line : printResidentialLabelLines) {
			// Elements must be PrintQueueResidentialItem; anything else throws ClassCastException.
			PrintQueueResidentialItem item = (PrintQueueResidentialItem) line;
			Object invoiceLine = item.getInvoiceLine();
			// An invoice line that is null or not a PersistentObject writes NULL, which unlinks
			// the label and lets the chargeable toggle in updateAllPrintQueueResidentialItem reach
			// it again.
			update(trans, "update PRINTQUEUERESIDENTIALITEM set INVOICELINE_ID = ?, TIMESTAMP = ? where PRINTQUEUERESIDENTIALITEM_ID = ?",
					invoiceLine instanceof PersistentObject ? Long.valueOf(((PersistentObject) invoiceLine).getID()) : null,
					new Timestamp(System.currentTimeMillis()), Long.valueOf(item.getID()));
		}
	}

}
