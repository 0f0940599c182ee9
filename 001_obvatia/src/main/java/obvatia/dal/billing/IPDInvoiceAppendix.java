package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceAppendix;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for InvoiceAppendix.
 */
public interface IPDInvoiceAppendix extends IPersistenceDelegate<InvoiceAppendix> {
}
