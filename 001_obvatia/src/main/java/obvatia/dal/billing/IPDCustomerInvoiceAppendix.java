/*
 * Builds on IPDPOChild rather than IPersistenceDelegate. It adds a loader that returns a typed
 * ArrayList by parent id and a direct flag, a removal by customer and appendix ids, and a bulk
 * store of a raw list for one customer.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerInvoiceAppendix;
import obvatia.dal.IPDPOChild;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerInvoiceAppendix.
 */
public interface IPDCustomerInvoiceAppendix extends IPDPOChild<CustomerInvoiceAppendix> {

	ArrayList<CustomerInvoiceAppendix> loadAllCustomerInvoiceAppendixes(Transaction trans, long parentID, boolean direct) throws ServerArchipelException;

	void remove(Transaction trans, long customerID, long invoiceAppendixID) throws ServerArchipelException;

	void storeCustomerInvoiceAppendix(Transaction trans, long customerID, ArrayList invoiceAppendixes) throws ServerArchipelException;
}
