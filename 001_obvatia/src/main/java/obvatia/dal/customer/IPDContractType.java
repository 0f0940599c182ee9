/*
 * Declares persistence for ContractType objects, with no members beyond those IPersistenceDelegate
 * declares.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.ContractType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractType extends IPersistenceDelegate<ContractType>
{
	// generated members
}
