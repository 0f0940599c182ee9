package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.dal.IPDPOChild;

/**
 * Persistence delegate for InvoiceCorrectionType.
 */
public interface IPDInvoiceCorrectionType extends IPDPOChild<InvoiceCorrectionType> {
}
