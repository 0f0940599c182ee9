/*
 * Declares persistence for Cluster objects, adding a query that returns an int financial-year
 * start for a customer ID and frequency ID pair.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Cluster;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCluster extends IPersistenceDelegate<Cluster>
{
	// generated members
	public int getClusterFinancialYearStart(Transaction trans, long customerID, long frequencyID) throws ServerArchipelException;
}
