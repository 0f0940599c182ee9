package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for InvoiceJobSchedule.
 */
public interface IPDInvoiceJobSchedule extends IPersistenceDelegate<InvoiceJobSchedule> {
}
