/*
 * Declares the persistence contract for CustomerRanking, relying only on inherited operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerRanking;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerRanking extends IPersistenceDelegate<CustomerRanking>
{
	// generated members
}
