/*
 * Declares one extra check for SortBatchDefinition records: existsSortBatchDefinitions takes only
 * the Transaction and returns a boolean, with no id to narrow the check.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for SortBatchDefinition.
 */
public interface IPDSortBatchDefinition extends IPersistenceDelegate<SortBatchDefinition> {

	boolean existsSortBatchDefinitions(Transaction trans) throws ServerArchipelException;
}
