/*
 * Declares the persistence contract for CustomerInvLineTypeTaxDef, with one removal keyed by
 * customerID and invoiceLineTypeID, both long, so their order is not compiler-checked.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInvLineTypeTaxDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerInvLineTypeTaxDef extends IPersistenceDelegate<CustomerInvLineTypeTaxDef>
{
	// generated members

	public void remove(Transaction trans, long customerID, long invoiceLineTypeID) throws ServerArchipelException;
}
