/*
 * Declares the persistence contract for CustomerWeightPrice, relying only on inherited operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerWeightPrice extends IPersistenceDelegate<CustomerWeightPrice>
{
	// generated members
}
