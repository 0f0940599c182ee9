/*
 * Declares the persistence contract for CustomerReplacementPrice, relying only on the inherited
 * IPersistenceDelegate operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerReplacementPrice extends IPersistenceDelegate<CustomerReplacementPrice>
{
	// generated members
}
