package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for InvoiceJobBusinessUnit.
 */
public interface IPDInvoiceJobBusinessUnit extends IPersistenceDelegate<InvoiceJobBusinessUnit> {
}
