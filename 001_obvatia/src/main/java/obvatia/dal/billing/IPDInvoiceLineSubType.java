package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for InvoiceLineSubType.
 */
public interface IPDInvoiceLineSubType extends IPersistenceDelegate<InvoiceLineSubType> {
}
