/*
 * Persistence contract for CustomerProcessListDetail, adding one lookup that needs both a customer
 * process list ID and a batch job content ID to find a detail.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.CustomerProcessListDetail;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerProcessListDetail extends IPersistenceDelegate<CustomerProcessListDetail>
{
	CustomerProcessListDetail getCustomerProcessListDetail(Transaction trans, long customerProcessListID, long batchJobContentID) throws ServerArchipelException;
}
