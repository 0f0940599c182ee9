package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for InvoiceFrequency.
 */
public interface IPDInvoiceFrequency extends IPersistenceDelegate<InvoiceFrequency> {
}
