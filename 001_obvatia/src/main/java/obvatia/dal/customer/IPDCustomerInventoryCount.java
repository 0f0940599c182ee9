/*
 * Declares the persistence contract for CustomerInventoryCount, relying only on the inherited
 * IPersistenceDelegate operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerInventoryCount extends IPersistenceDelegate<CustomerInventoryCount>
{
	// generated members
}
