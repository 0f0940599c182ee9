/*
 * Declares the persistence contract for CustomerEnvInfo, with load and store calls that take an
 * ignoreMissing flag.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * loadInfo returns void, so any result reaches the caller only through the cei object or through
 * an exception.
 */
public interface IPDCustomerEnvInfo extends IPersistenceDelegate<CustomerEnvInfo>
{
	// generated members
	public void loadInfo(Transaction trans, CustomerEnvInfo cei, boolean ignoreMissing) throws ServerArchipelException;

	public void store(Transaction trans, CustomerEnvInfo cei, boolean ignoreMissing) throws ServerArchipelException;
}
