package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for InvoiceAppendixDefinition.
 */
public interface IPDInvoiceAppendixDefinition extends IPersistenceDelegate<InvoiceAppendixDefinition> {
}
