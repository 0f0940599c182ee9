/*
 * Declares the persistence contract for CustomersPerCluster, with a raw-list load and a store of
 * the whole list per customer.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomersPerCluster extends IPersistenceDelegate<CustomersPerCluster>
{
	// generated members
	public ArrayList loadAll(Transaction trans, long cID) throws ServerArchipelException;

	/**
	 * Takes a raw ArrayList, so element types are not checked at compile time.
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList allCustomersPerCluster) throws ServerArchipelException;
}
