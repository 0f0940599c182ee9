package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for InvoiceHeader.
 */
public interface IPDInvoiceHeader extends IPersistenceDelegate<InvoiceHeader> {
}
