/*
 * Extends IPersistenceDelegate for CreditCardTransaction with a long-valued query by id and an
 * update that sets an int status on one record. Both methods receive the caller's Transaction.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CreditCardTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CreditCardTransaction.
 */
public interface IPDCreditCardTransaction extends IPersistenceDelegate<CreditCardTransaction> {

	long getNumberOfNewCCTInARemitBatch(Transaction trans, long id) throws ServerArchipelException;

	void updateCreditCardTransactionStatus(Transaction trans, long creditcardtrans_id, int status) throws ServerArchipelException;
}
