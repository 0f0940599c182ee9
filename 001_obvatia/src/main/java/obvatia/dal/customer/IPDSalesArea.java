/*
 * Declares persistence for SalesArea records, adding a lookup by ship-to customer id to
 * IPersistenceDelegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SalesArea;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSalesArea extends IPersistenceDelegate<SalesArea>
{
	// generated members
	public SalesArea getSalesAreaCodeForCustomer(Transaction trans, long shipToCustomerID) throws ServerArchipelException;
}
