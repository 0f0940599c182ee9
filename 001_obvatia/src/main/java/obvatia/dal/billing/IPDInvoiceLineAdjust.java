package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for InvoiceLineAdjust.
 */
public interface IPDInvoiceLineAdjust extends IPersistenceDelegate<InvoiceLineAdjust> {
}
