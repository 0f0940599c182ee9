/*
 * Declares bulk load and store of a customer's container types, both keyed by customer id and run
 * within the caller's Transaction.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CustomerContainerType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerContainerType extends IPersistenceDelegate<CustomerContainerType>
{
	// generated members
	public ArrayList loadAll(Transaction trans, long cID) throws ServerArchipelException;

	/**
	 * Takes a typed list, so only CustomerContainerType elements can be passed in for storing.
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList<CustomerContainerType> customerContainerTypes) throws ServerArchipelException;
}
