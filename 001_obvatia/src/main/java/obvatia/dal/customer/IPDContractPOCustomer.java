/*
 * Declares persistence for ContractPOCustomer objects through IPersistenceDelegate alone.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContractPOCustomer;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContractPOCustomer extends IPersistenceDelegate<ContractPOCustomer>
{
}
