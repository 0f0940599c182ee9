/*
 * Declares a PaymentTransaction listing filtered by SelectionCriteria plus four boolean flags:
 * isNew, isCorrected, isError and isProcessed.
 */
package obvatia.dal.billing;

import obvatia.util.SelectionCriteria;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.ArrayList;
import obvatia.bl.billing.PaymentTransaction;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for PaymentTransaction.
 */
public interface IPDPaymentTransaction extends IPersistenceDelegate<PaymentTransaction> {

	/**
	 * The four flags are positional booleans, so a swapped pair still compiles.
	 */
	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean isNew, boolean isCorrected, boolean isError, boolean isProcessed) throws ServerArchipelException;
}
