/*
 * Declares the persistence contract for CustomerWeighingCategTogDef, with one invoice-line lookup
 * keyed by customerID and weighingCategoryID.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.customer.CustomerWeighingCategTogDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * The amount is a double paired with an int decimal count. The raw HashMap result leaves key and
 * value types unchecked.
 */
public interface IPDCustomerWeighingCategTogDef extends IPersistenceDelegate<CustomerWeighingCategTogDef>
{
	// generated members
	public HashMap getCustomerProductTogForInvoiceLine(Transaction trans, long customerID, long weighingCategoryID, double amount, int invoiceAmountDecimals, ArrayList invoiceLineActivities) throws ServerArchipelException;
}
