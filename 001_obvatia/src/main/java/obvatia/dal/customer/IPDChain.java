/*
 * Declares persistence for Chain objects purely through the inherited IPersistenceDelegate
 * contract.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Chain;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDChain extends IPersistenceDelegate<Chain>
{
	// generated members
}
