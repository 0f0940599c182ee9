/*
 * Declares persistence for web service transactions and adds a call that links a saved transaction
 * to its scan afterwards.
 */
package obvatia.dal.webservice;

import obvatia.bl.webservice.WebServiceTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDWebServiceTransaction extends IPersistenceDelegate<WebServiceTransaction>
{
	public void updateScanID(Transaction trans, long webServiceTransactionID, long scanID) throws ServerArchipelException;
}
