/*
 * Persists PRINTQUEUE rows: labels waiting to be printed, each with its printer, layout, type,
 * quantity, processed flag and optional links to an item, reason code, product, size, customer,
 * wearer employment, business units, sterilization run and finishing method. create, store and
 * loadInfo bind and read the 26 data columns in exactly the order listed in CREATE, STORE and
 * LOAD. setPrintQueueToProcessed writes only the PROCESSED flag of one row.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * The print queue: the labels waiting to be printed on the label printers.
 */
@Repository
public class PDPrintQueue extends PersistenceDelegate<PrintQueue> implements IPDPrintQueue {

	/**
	 * PRINTQUEUE_ID comes first in CREATE, is left out of LOAD's select list, and is the last
	 * parameter of STORE; any column added here must be added at the same position in create,
	 * store and loadInfo.
	 */
	public PDPrintQueue() {
		CREATE = "insert into PRINTQUEUE (PRINTQUEUE_ID, LABELPRINTER_ID, CREATIONDATE, LABELLAYOUT_ID, LABELTYPE, QUANTITY, PROCESSED, INVOICENUMBER, ISSUEDATE, GARMENTSEQUENCENUMBER, PRINTQUEUETYPE, STATUS, UNIQUEITEM_ID, REASONCODE_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, WEAREREMPLOYMENT_ID, BUSINESSUNIT_ID, STERILIZATIONRUN_ID, FINISHINGMETHOD_ID, STATIONNUMBER, PRICE, AMOUNT, INVOICEDBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(27) + ")";
		LOAD = "select LABELPRINTER_ID, CREATIONDATE, LABELLAYOUT_ID, LABELTYPE, QUANTITY, PROCESSED, INVOICENUMBER, ISSUEDATE, GARMENTSEQUENCENUMBER, PRINTQUEUETYPE, STATUS, UNIQUEITEM_ID, REASONCODE_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, WEAREREMPLOYMENT_ID, BUSINESSUNIT_ID, STERILIZATIONRUN_ID, FINISHINGMETHOD_ID, STATIONNUMBER, PRICE, AMOUNT, INVOICEDBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from PRINTQUEUE where PRINTQUEUE_ID = ? ";
		STORE = "update PRINTQUEUE set LABELPRINTER_ID = ?, CREATIONDATE = ?, LABELLAYOUT_ID = ?, LABELTYPE = ?, QUANTITY = ?, PROCESSED = ?, INVOICENUMBER = ?, ISSUEDATE = ?, GARMENTSEQUENCENUMBER = ?, PRINTQUEUETYPE = ?, STATUS = ?, UNIQUEITEM_ID = ?, REASONCODE_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, CUSTOMER_ID = ?, WEAREREMPLOYMENT_ID = ?, BUSINESSUNIT_ID = ?, STERILIZATIONRUN_ID = ?, FINISHINGMETHOD_ID = ?, STATIONNUMBER = ?, PRICE = ?, AMOUNT = ?, INVOICEDBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRINTQUEUE_ID = ? ";
		REMOVE = "delete from PRINTQUEUE where PRINTQUEUE_ID = ? ";
		TABLENAME = "PRINTQUEUE";
		TABLENAME_ID = "PRINTQUEUE_ID";
	}

	/**
	 * Takes the next id from getTableNextID, binds 27 values in CREATE order and sets the id on
	 * obj only after execute succeeds, so a failed insert leaves obj's id unchanged. TIMESTAMP is
	 * always the current time, while CREATIONDATE is whatever obj holds.
	 */
	@Override
	public long create(Connection con, PreparedStatement stmt, PrintQueue obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "PRINTQUEUE");
		stmt.setLong(idx++, id);
		if (obj.getLabelPrinter() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLabelPrinter().getID());
		stmt.setTimestamp(idx++, obj.getCreationDate());
		if (obj.getLabelLayout() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLabelLayout().getID());
		stmt.setInt(idx++, obj.getLabelType());
		stmt.setInt(idx++, obj.getQuantity());
		// The processed flag is stored as "Y" or "N", the same encoding loadInfo reads back and
		// setPrintQueueToProcessed writes.
		stmt.setString(idx++, obj.isProcessed() ? "Y" : "N");
		stmt.setLong(idx++, obj.getInvoiceNumber());
		// ISSUEDATE is bound with setDate, so only the date is passed, while CREATIONDATE above is
		// bound as a full timestamp.
		stmt.setDate(idx++, obj.getIssueDate());
		stmt.setInt(idx++, obj.getGarmentSequenceNumber());
		stmt.setInt(idx++, obj.getPrintQueueType());
		stmt.setInt(idx++, obj.getStatus());
		if (obj.getUniqueItem() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getUniqueItem().getID());
		if (obj.getReasonCode() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getReasonCode().getID());
		if (obj.getProduct() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getProduct().getID());
		if (obj.getSizeDefinition() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getSizeDefinition().getID());
		if (obj.getCustomer() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getCustomer().getID());
		if (obj.getWearerEmployment() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWearerEmployment().getID());
		if (obj.getBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBusinessUnit().getID());
		if (obj.getSterilizationRun() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getSterilizationRun().getID());
		if (obj.getFinishingMethod() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getFinishingMethod().getID());
		stmt.setString(idx++, obj.getStationNumber());
		// Price and amount are primitive doubles and are always written; they are never stored as
		// NULL.
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDouble(idx++, obj.getAmount());
		// INVOICEDBUSINESSUNIT_ID is a second business-unit reference, separate from
		// BUSINESSUNIT_ID, and it can be null when the other is set.
		if (obj.getInvoicedBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getInvoicedBusinessUnit().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	/**
	 * Binds the same 26 data columns as create, then the id as the 27th parameter for the where
	 * clause. An update that touches no row throws NO_DATA_FOUND.
	 */
	@Override
	public void store(Connection con, PreparedStatement stmt, PrintQueue obj, long sysUserID) throws Exception {
		int idx = 1;
		if (obj.getLabelPrinter() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLabelPrinter().getID());
		stmt.setTimestamp(idx++, obj.getCreationDate());
		if (obj.getLabelLayout() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLabelLayout().getID());
		stmt.setInt(idx++, obj.getLabelType());
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setString(idx++, obj.isProcessed() ? "Y" : "N");
		stmt.setLong(idx++, obj.getInvoiceNumber());
		stmt.setDate(idx++, obj.getIssueDate());
		stmt.setInt(idx++, obj.getGarmentSequenceNumber());
		stmt.setInt(idx++, obj.getPrintQueueType());
		stmt.setInt(idx++, obj.getStatus());
		if (obj.getUniqueItem() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getUniqueItem().getID());
		if (obj.getReasonCode() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getReasonCode().getID());
		if (obj.getProduct() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getProduct().getID());
		if (obj.getSizeDefinition() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getSizeDefinition().getID());
		if (obj.getCustomer() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getCustomer().getID());
		if (obj.getWearerEmployment() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWearerEmployment().getID());
		if (obj.getBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBusinessUnit().getID());
		if (obj.getSterilizationRun() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getSterilizationRun().getID());
		if (obj.getFinishingMethod() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getFinishingMethod().getID());
		stmt.setString(idx++, obj.getStationNumber());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDouble(idx++, obj.getAmount());
		if (obj.getInvoicedBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getInvoicedBusinessUnit().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * A missing row throws NO_DATA_FOUND. Each reference column is followed by a wasNull check,
	 * because getLong returns 0 for NULL; without the check a missing reference would become an
	 * object with id 0.
	 */
	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, PrintQueue obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setLabelPrinter(rs.wasNull() ? null : new LabelPrinter(id)); }
			obj.setCreationDate(rs.getTimestamp(idx++));
			{ long id = rs.getLong(idx++); obj.setLabelLayout(rs.wasNull() ? null : new LabelLayout(id)); }
			obj.setLabelType(rs.getInt(idx++));
			obj.setQuantity(rs.getInt(idx++));
			// Any value other than "Y", including NULL, reads as not processed.
			obj.setProcessed("Y".equals(rs.getString(idx++)));
			obj.setInvoiceNumber(rs.getLong(idx++));
			obj.setIssueDate(rs.getDate(idx++));
			obj.setGarmentSequenceNumber(rs.getInt(idx++));
			obj.setPrintQueueType(rs.getInt(idx++));
			obj.setStatus(rs.getInt(idx++));
			{ long id = rs.getLong(idx++); obj.setUniqueItem(rs.wasNull() ? null : new UniqueItem(id)); }
			{ long id = rs.getLong(idx++); obj.setReasonCode(rs.wasNull() ? null : new ReasonCode(id)); }
			{ long id = rs.getLong(idx++); obj.setProduct(rs.wasNull() ? null : new Product(id)); }
			{ long id = rs.getLong(idx++); obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id)); }
			{ long id = rs.getLong(idx++); obj.setCustomer(rs.wasNull() ? null : new Customer(id)); }
			{ long id = rs.getLong(idx++); obj.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(id)); }
			{ long id = rs.getLong(idx++); obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id)); }
			{ long id = rs.getLong(idx++); obj.setSterilizationRun(rs.wasNull() ? null : new SterilizationRun(id)); }
			{ long id = rs.getLong(idx++); obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id)); }
			obj.setStationNumber(rs.getString(idx++));
			// getDouble returns 0 for a NULL price or amount, so NULL and zero cannot be told
			// apart after loading.
			obj.setPrice(rs.getDouble(idx++));
			obj.setAmount(rs.getDouble(idx++));
			{ long id = rs.getLong(idx++); obj.setInvoicedBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id)); }
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			// Only the result set is closed here; the statement is owned by the caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * Marks the queue record as printed.
	 */
	public void setPrintQueueToProcessed(Transaction trans, long printQueueID) throws ServerArchipelException {
		// Writes "Y", which loadInfo reads back as processed; no other column of the PrintQueue
		// object is read or written here.
		updateColumn(trans, "PRINTQUEUE", "PROCESSED", printQueueID, "Y");
	}

}
