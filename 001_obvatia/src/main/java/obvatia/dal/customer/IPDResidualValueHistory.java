/*
 * Declares the persistence contract for ResidualValueHistory by extending IPersistenceDelegate
 * with no added methods.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ResidualValueHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDResidualValueHistory extends IPersistenceDelegate<ResidualValueHistory>
{
	// generated members
}
