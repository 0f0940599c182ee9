package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for InvoiceLineActivity.
 */
public interface IPDInvoiceLineActivity extends IPersistenceDelegate<InvoiceLineActivity> {
}
