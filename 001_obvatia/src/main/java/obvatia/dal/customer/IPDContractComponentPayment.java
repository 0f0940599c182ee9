/*
 * Declares persistence for ContractComponentPayment objects through IPersistenceDelegate alone.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContractComponentPayment;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContractComponentPayment extends IPersistenceDelegate<ContractComponentPayment>
{
}
