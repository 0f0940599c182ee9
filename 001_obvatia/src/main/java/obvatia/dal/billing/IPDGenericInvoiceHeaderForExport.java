package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for GenericInvoiceHeaderForExport.
 */
public interface IPDGenericInvoiceHeaderForExport extends IPersistenceDelegate<InvoiceHeader> {
}
