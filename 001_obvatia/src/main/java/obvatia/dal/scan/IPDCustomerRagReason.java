/*
 * Persistence contract linking customers to rag reasons. Its generic operations are typed on plain
 * PersistentObject rather than a dedicated class. Both added methods work with IDs only: one tests
 * a single link, the other replaces the customer's whole set from a list.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerRagReason extends IPersistenceDelegate<PersistentObject>
{
	/**
	 * ragReasonID -1 asks whether the customer has any rag reason of its own.
	 */
	boolean isCustomerRagReasonForCustomer(Transaction trans, long customerID, long ragReasonID) throws ServerArchipelException;

	/**
	 * The customer allows exactly the rag reasons given (their IDs): the others are taken away.
	 */
	void storeRagReasonsForCustomer(Transaction trans, long customerID, java.util.List<Long> ragReasonIDs) throws ServerArchipelException;
}
