/*
 * Declares persistence for ContractAttribute objects, adding nothing to the inherited
 * IPersistenceDelegate contract.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContractAttribute;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractAttribute extends IPersistenceDelegate<ContractAttribute>
{
	// generated members
}
