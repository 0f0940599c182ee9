package obvatia.dal.billing;

import obvatia.bl.billing.PaymentTransaction;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for PaymentTransaction.
 */
public interface IPDPaymentTransaction extends IPersistenceDelegate<PaymentTransaction> {
}
