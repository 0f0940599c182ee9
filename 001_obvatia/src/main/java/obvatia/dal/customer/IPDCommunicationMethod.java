/*
 * Declares persistence for CommunicationMethod objects, adding nothing to the contract inherited
 * from IPersistenceDelegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CommunicationMethod;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCommunicationMethod extends IPersistenceDelegate<CommunicationMethod>
{
	// generated members
}
