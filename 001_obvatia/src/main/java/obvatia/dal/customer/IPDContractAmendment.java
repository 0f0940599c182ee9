/*
 * Declares persistence for ContractAmendment objects, relying entirely on the contract inherited
 * from IPersistenceDelegate.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.ContractAmendment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDContractAmendment extends IPersistenceDelegate<ContractAmendment>
{
	// generated members
}
