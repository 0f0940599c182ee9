/*
 * Declares the persistence contract for CustomerProductTaxDef, with a delete by two keys and a
 * raw-list query by customer and product.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerProductTaxDef extends IPersistenceDelegate<CustomerProductTaxDef>
{
	// generated members
	public void deleteCustomerProductTax(Transaction trans, long customerID, long id) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so the caller casts each element.
	 */
	public ArrayList getAllCustomerProductTaxTurnoverDefs(Transaction trans, long customerID, long productID) throws ServerArchipelException;
}
