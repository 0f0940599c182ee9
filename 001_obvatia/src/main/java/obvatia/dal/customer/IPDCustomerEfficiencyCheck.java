/*
 * Declares the persistence contract for CustomerEfficiencyCheck records, with one existence check
 * by customer.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerEfficiencyCheck;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerEfficiencyCheck extends IPersistenceDelegate<CustomerEfficiencyCheck>
{
	/**
	 * Returns a plain boolean, so the caller learns only whether a record exists.
	 */
	public boolean existsEfficiencyCheckForCustomer(Transaction trans, long customerID) throws ServerArchipelException;
}
