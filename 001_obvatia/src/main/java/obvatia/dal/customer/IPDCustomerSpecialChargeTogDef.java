/*
 * Declares the persistence contract for CustomerSpecialChargeTogDef, with one invoice-line lookup
 * keyed by a String specialChargeCode.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.customer.CustomerSpecialChargeTogDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * The amount is a double paired with an int decimal count. The returned raw HashMap leaves its key
 * and value types unchecked.
 */
public interface IPDCustomerSpecialChargeTogDef extends IPersistenceDelegate<CustomerSpecialChargeTogDef>
{
	// generated members
	public HashMap getCustomerProductTogForInvoiceLine(Transaction trans, long customerID, String specialChargeCode, double amount, int invoiceAmountDecimals, ArrayList invoiceLineActivities) throws ServerArchipelException;
}
