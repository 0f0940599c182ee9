/*
 * Declares the persistence contract for CustomerSalesPrice, relying only on inherited operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerSalesPrice extends IPersistenceDelegate<CustomerSalesPrice>
{
	// generated members
}
