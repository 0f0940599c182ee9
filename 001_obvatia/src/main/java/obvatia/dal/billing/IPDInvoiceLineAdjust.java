/*
 * Declares bulk load and store of InvoiceLineAdjust entries keyed by one invoiceLineID, on top of
 * the inherited delegate operations.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for InvoiceLineAdjust.
 */
public interface IPDInvoiceLineAdjust extends IPersistenceDelegate<InvoiceLineAdjust> {

	ArrayList loadAll(Transaction trans, long invoiceLineID) throws ServerArchipelException;

	/**
	 * allAdjustments is a raw ArrayList, so its element type is not checked at compile time.
	 */
	void storeAll(Transaction trans, long invoiceLineID, ArrayList allAdjustments) throws ServerArchipelException;
}
