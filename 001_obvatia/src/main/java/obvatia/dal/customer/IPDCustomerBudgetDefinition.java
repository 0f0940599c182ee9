/*
 * Declares the persistence operations for customer budget definitions. Both queries take a
 * customer and a date range, and the third takes a customer and an end date for invoicing, all
 * within the caller's Transaction.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerBudgetDefinition extends IPersistenceDelegate<CustomerBudgetDefinition>
{
	// generated members
	public ArrayList getCustomerBudgetForInvoice(Transaction trans, long customerID, Date endDate) throws ServerArchipelException;

	/**
	 * Same arguments as getCustomerBudgetDefsForCust, so callers can test for overlap without
	 * loading the definitions.
	 */
	public boolean existsCustomerBudgetDefForCust(Transaction trans, long customerID, Date startDate, Date endDate) throws ServerArchipelException;

	public ArrayList getCustomerBudgetDefsForCust(Transaction trans, long customerID, Date startDate, Date endDate) throws ServerArchipelException;
}
