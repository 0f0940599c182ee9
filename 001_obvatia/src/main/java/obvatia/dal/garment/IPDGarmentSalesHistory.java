/*
 * Declares storage for GarmentSalesHistory records: existence checks by work order, lines for
 * packing notes, lines to invoice for a business unit, customer and end date, and two ways to mark
 * lines invoiced.
 */
package obvatia.dal.garment;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.delivery.PackingNoteLine;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of garment sales history.
 */
public interface IPDGarmentSalesHistory extends IPersistenceDelegate<GarmentSalesHistory> {

	boolean existsGarmentSalesHistory(Transaction trans, long wo_id) throws ServerArchipelException;

	ArrayList getLinesForPackingNote(Transaction trans, long workOrderID) throws ServerArchipelException;

	/**
	 * Takes a typed list of PackingNoteLine objects, all updated within the one Transaction.
	 */
	void updateGarmentSalesHistoryForPackingNote(Transaction trans, ArrayList<PackingNoteLine> allPackingNoteLines) throws ServerArchipelException;

	ArrayList getLinesToInvoice(Transaction trans, BusinessUnit invoiceBU, Customer customer, Date endDate) throws ServerArchipelException;

	/**
	 * setLinesToInvoiced takes line objects while setLinesToInvoicedForWO takes work orders; both
	 * tie them to the same InvoiceHeader.
	 */
	void setLinesToInvoiced(Transaction trans, ArrayList lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	void setLinesToInvoicedForWO(Transaction trans, ArrayList workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	boolean existsAtLeastOneInvoice(Transaction trans, long workOrderID) throws ServerArchipelException;
}
