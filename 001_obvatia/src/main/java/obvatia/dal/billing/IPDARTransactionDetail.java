/*
 * Extends IPersistenceDelegate for ARTransactionDetail with one loader that takes the caller's
 * Transaction and an id and returns a raw ArrayList.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransactionDetail;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ARTransactionDetail.
 */
public interface IPDARTransactionDetail extends IPersistenceDelegate<ARTransactionDetail> {

	ArrayList loadAll(Transaction trans, long artID) throws ServerArchipelException;
}
