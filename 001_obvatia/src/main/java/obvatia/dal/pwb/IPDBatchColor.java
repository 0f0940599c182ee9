/*
 * Adds one call to the generic BatchColor persistence: it returns the next BatchColor within the
 * caller's Transaction.
 */
package obvatia.dal.pwb;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.BatchColor;
import obvatia.dal.IPersistenceDelegate;

public interface IPDBatchColor extends IPersistenceDelegate<BatchColor> {

	public BatchColor getNextBatchColor(Transaction trans) throws ServerArchipelException;

}
