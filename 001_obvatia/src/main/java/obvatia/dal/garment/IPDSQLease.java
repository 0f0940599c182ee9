/*
 * Declares SQLease persistence with a uniqueness lookup and an invoicing pair. The first call
 * fetches a customer's lines to invoice for an invoicing business unit; the second marks those
 * same lines as invoiced against an InvoiceHeader.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.SQLease;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of sqlease.
 */
public interface IPDSQLease extends IPersistenceDelegate<SQLease> {

	long getUnique(Transaction trans, SQLease sq) throws ServerArchipelException;

	/**
	 * The raw ArrayList returned here is the list setLinesToInvoiced expects.
	 */
	ArrayList getLinesToInvoiceForCustomer(Transaction trans, long customerID, long invoiceBusinessUnitID) throws ServerArchipelException;

	void setLinesToInvoiced(Transaction trans, ArrayList lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;
}
