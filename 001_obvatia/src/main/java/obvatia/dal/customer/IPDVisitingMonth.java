/*
 * Declares persistence for VisitingMonth records held per customer, adding bulk load and store.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.VisitingMonth;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDVisitingMonth extends IPersistenceDelegate<VisitingMonth>
{
	// generated members
	public ArrayList loadAll(Transaction trans, long cID) throws ServerArchipelException;

	/**
	 * Replaces the customer's set with a raw ArrayList whose element type the implementation sets.
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList allVisitingMonths) throws ServerArchipelException;
}
