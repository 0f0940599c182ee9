/*
 * Declares persistence for CostCenterGroup objects, adding nothing to the inherited
 * IPersistenceDelegate contract.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CostCenterGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCostCenterGroup extends IPersistenceDelegate<CostCenterGroup>
{
	// generated members
}
