/*
 * Declares the persistence contract for CustomerWeightDiscount, with one store that takes a raw
 * list of lines and no separate id.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerWeightDiscount extends IPersistenceDelegate<CustomerWeightDiscount>
{
	// generated members
	public void storeAll(Transaction trans, ArrayList lines) throws ServerArchipelException;
}
