/*
 * Persistence contract for CustomerProcessList on top of the generic delegate. It adds lookups by
 * a long ID for the list itself and for a SortingColor, a deletion by one ID, and a workstation
 * colour check that takes any PersistentObject plus a create-or-store switch. It also gives the
 * colours in use as a raw List, and every call runs in the caller's Transaction.
 */
package obvatia.dal.scan;

import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.CustomerProcessList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerProcessList extends IPersistenceDelegate<CustomerProcessList>
{
	void deleteCPLForBatchJobContent(Transaction trans, long id) throws ServerArchipelException;

	boolean existsColorPerWorkstation(Transaction trans, PersistentObject po, boolean bCreateOrStore) throws ServerArchipelException;

	CustomerProcessList getCustomerProcessList(Transaction trans, long id) throws ServerArchipelException;

	SortingColor getSortingColorOfBJC(Transaction trans, long id) throws ServerArchipelException;

	List getUsedSortingColors(Transaction trans) throws ServerArchipelException;
}
