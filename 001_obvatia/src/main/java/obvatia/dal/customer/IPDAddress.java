/*
 * Declares persistence for Address objects: the inherited IPersistenceDelegate contract plus a
 * store overload that takes the caller's Transaction and two logging flags.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Address;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDAddress extends IPersistenceDelegate<Address>
{
	// generated members
	public void store(Transaction trans, Address obj, boolean logUniqueConstrainedException, boolean logNoDataFoundException) throws ServerArchipelException;
}
