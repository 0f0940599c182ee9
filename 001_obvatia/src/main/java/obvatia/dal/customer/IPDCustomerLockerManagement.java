/*
 * Declares the persistence contract for CustomerLockerManagement. Its loadInfo returns void, so
 * results come back only through the clm object passed in.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerLockerManagement extends IPersistenceDelegate<CustomerLockerManagement>
{
	// generated members
	public void loadInfo(Transaction trans, CustomerLockerManagement clm, boolean ignoreMissing) throws ServerArchipelException;
}
