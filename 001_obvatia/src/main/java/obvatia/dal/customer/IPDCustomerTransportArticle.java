/*
 * Declares the persistence contract for CustomerTransportArticle, with a raw-list load and a store
 * per customer.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CustomerTransportArticle;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerTransportArticle extends IPersistenceDelegate<CustomerTransportArticle>
{
	// generated members
	public ArrayList loadAll(Transaction trans, long cID) throws ServerArchipelException;

	/**
	 * The stored list is typed ArrayList<TransportArticle>, not CustomerTransportArticle, while
	 * loadAll returns a raw list.
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList<TransportArticle> transportArticles) throws ServerArchipelException;
}
