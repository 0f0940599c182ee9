/*
 * Declares one extra query on invoice frequencies: an int result from a customer ID and a second
 * long ID within the caller's Transaction.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for InvoiceFrequency.
 */
public interface IPDInvoiceFrequency extends IPersistenceDelegate<InvoiceFrequency> {

	int getInvoiceFrequencyForPLPC(Transaction trans, long customerID, long id) throws ServerArchipelException;
}
