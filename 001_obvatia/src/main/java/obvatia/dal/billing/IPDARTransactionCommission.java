/*
 * Adds to the generic IPersistenceDelegate contract for ARTransactionCommission a single existence
 * check keyed by three ids, given the caller's Transaction.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransactionCommission;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ARTransactionCommission.
 */
public interface IPDARTransactionCommission extends IPersistenceDelegate<ARTransactionCommission> {

	boolean existsARTC(Transaction trans, long arTransactionID, long turnoverGroupID, long employeeID) throws ServerArchipelException;
}
