package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CreditCardTransaction.
 */
public interface IPDCreditCardTransaction extends IPersistenceDelegate<CreditCardTransaction> {
}
