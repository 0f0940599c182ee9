/*
 * Declares the persistence contract for CustomerInvLineTypeTogDef, with an invoice-line lookup
 * that returns a raw HashMap and a removal by three keys.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerInvLineTypeTogDef extends IPersistenceDelegate<CustomerInvLineTypeTogDef>
{
	// generated members
	public HashMap getCustomerProductTogForInvoiceLine(Transaction trans, long customerID, long invoiceLineTypeID, double amount, int invoiceAmountDecimals, ArrayList invoiceLineActivities) throws ServerArchipelException;

	/**
	 * customerID, invoiceLineTypeID and turnoverGroupID are all long, so any order compiles and
	 * only this order is correct.
	 */
	public void remove(Transaction trans, long customerID, long invoiceLineTypeID, long turnoverGroupID) throws ServerArchipelException;
}
