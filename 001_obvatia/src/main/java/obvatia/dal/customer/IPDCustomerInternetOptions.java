/*
 * Declares the persistence contract for CustomerInternetOptions, with an existence check and a
 * removal keyed by customer.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerInternetOptions extends IPersistenceDelegate<CustomerInternetOptions>
{
	// generated members
	public boolean existsInternetOptionsForCustomer(Transaction trans, long cioID) throws ServerArchipelException;

	/**
	 * Keyed by customerID rather than by an object, so removal needs no loaded
	 * CustomerInternetOptions.
	 */
	public void remove(Transaction trans, long customerID, boolean logNoDataFoundException) throws ServerArchipelException;
}
