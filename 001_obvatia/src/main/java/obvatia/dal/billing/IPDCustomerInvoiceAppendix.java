package obvatia.dal.billing;

import obvatia.bl.billing.CustomerInvoiceAppendix;
import obvatia.dal.IPDPOChild;

/**
 * Persistence delegate for CustomerInvoiceAppendix.
 */
public interface IPDCustomerInvoiceAppendix extends IPDPOChild<CustomerInvoiceAppendix> {
}
