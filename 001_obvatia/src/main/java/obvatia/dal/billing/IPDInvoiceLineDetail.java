package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineDetail;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for InvoiceLineDetail.
 */
public interface IPDInvoiceLineDetail extends IPersistenceDelegate<InvoiceLineDetail> {
}
