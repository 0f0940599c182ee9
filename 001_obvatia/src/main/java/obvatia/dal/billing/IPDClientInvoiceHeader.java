package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ClientInvoiceHeader.
 */
public interface IPDClientInvoiceHeader extends IPersistenceDelegate<InvoiceHeaderClient> {
}
