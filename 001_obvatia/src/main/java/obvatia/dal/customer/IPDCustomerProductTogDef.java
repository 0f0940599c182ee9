/*
 * Declares the persistence contract for CustomerProductTogDef, with a delete by four keys and an
 * invoice-line lookup that returns a raw HashMap.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerProductTogDef extends IPersistenceDelegate<CustomerProductTogDef>
{
	// generated members
	public void deleteCustomerProductTog(Transaction trans, long customerID, long productID, int type, long turnoverGroupID) throws ServerArchipelException;

	/**
	 * Besides amount as a double and its int decimal count, this lookup takes invoiceLineSubType,
	 * a raw activities list and the InvoiceLine itself.
	 */
	public HashMap getCustomerProductTogForInvoiceLine(Transaction trans, long customerID, long productID, long invoiceLineTypeID, double amount, int invoiceAmountDecimals, long invoiceLineSubType, java.util.ArrayList invoiceLineActivities, InvoiceLine invLine) throws ServerArchipelException;
}
