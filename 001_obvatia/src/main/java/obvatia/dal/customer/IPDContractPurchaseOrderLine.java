/*
 * Declares persistence for ContractPurchaseOrderLine objects, adding nothing to the inherited
 * IPersistenceDelegate contract.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractPurchaseOrderLine extends IPersistenceDelegate<ContractPurchaseOrderLine>
{
	// generated members
}
