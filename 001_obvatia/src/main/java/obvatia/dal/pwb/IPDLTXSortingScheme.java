/*
 * Adds to LTXSortingScheme persistence, typed as PersistentObject, one call that returns a sort
 * string for a set of keys and a scheme ID.
 */
package obvatia.dal.pwb;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDLTXSortingScheme extends IPersistenceDelegate<PersistentObject> {

	/**
	 * Mixes numeric inputs (customer, department and client numbers) with string inputs (room sort
	 * order, search name, delivery point code), and returns a String.
	 */
	public String makeSortSTring(Transaction trans, long customerNumber, long departmentNumber, String roomSortOrder, long clientNumber, String searchName, String deliveryPointCode, long sortingSchemeID) throws ServerArchipelException;

}
