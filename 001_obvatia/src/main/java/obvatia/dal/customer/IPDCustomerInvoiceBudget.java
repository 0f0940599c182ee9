/*
 * Declares the persistence contract for CustomerInvoiceBudget, with one int quantity query over a
 * start and end year and month for a customer and a budget id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInvoiceBudget;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerInvoiceBudget extends IPersistenceDelegate<CustomerInvoiceBudget>
{
	// generated members
	public int getQuantityForInvoice(Transaction trans, long customerID, int startYear, int startMonth, int endYear, int endMonth, long custBudgetID) throws ServerArchipelException;
}
