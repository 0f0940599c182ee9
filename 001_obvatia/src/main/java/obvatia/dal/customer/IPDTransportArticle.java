/*
 * Declares persistence for TransportArticle records, adding a lookup of the default article that
 * needs only a Transaction.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.TransportArticle;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDTransportArticle extends IPersistenceDelegate<TransportArticle>
{
	// generated members
	public TransportArticle getDefaultTransportArticle(Transaction trans) throws ServerArchipelException;
}
