/*
 * Declares persistence for NoBudgetDepartment records, read and stored as a set per customer
 * budget definition.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.NoBudgetDepartment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDNoBudgetDepartment extends IPersistenceDelegate<NoBudgetDepartment>
{
	/**
	 * Reads by customerID and customerBudgetDefinitionID; storeAll below writes a typed list under
	 * the same customerBudgetDefinitionID.
	 */
	public ArrayList<NoBudgetDepartment> getAllNoBudgetDepartments(Transaction trans, long customerID, long customerBudgetDefinitionID) throws ServerArchipelException;

	public void storeAll(Transaction trans, long customerBudgetDefinitionID, ArrayList<NoBudgetDepartment> noBudgetDepartments) throws ServerArchipelException;
}
