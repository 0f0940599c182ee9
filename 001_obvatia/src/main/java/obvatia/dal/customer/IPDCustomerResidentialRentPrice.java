/*
 * Declares the persistence contract for CustomerResidentialRentPrice, relying only on the
 * inherited IPersistenceDelegate operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerResidentialRentPrice extends IPersistenceDelegate<CustomerResidentialRentPrice>
{
	// generated members
}
