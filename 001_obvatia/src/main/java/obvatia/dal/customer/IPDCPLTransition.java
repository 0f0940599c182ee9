/*
 * Declares persistence for CPLTransition objects, adding nothing to the contract inherited from
 * IPersistenceDelegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CPLTransition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCPLTransition extends IPersistenceDelegate<CPLTransition>
{
	// generated members
}
