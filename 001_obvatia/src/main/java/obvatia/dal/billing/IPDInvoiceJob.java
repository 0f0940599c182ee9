package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceJob;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for InvoiceJob.
 */
public interface IPDInvoiceJob extends IPersistenceDelegate<InvoiceJob> {
}
