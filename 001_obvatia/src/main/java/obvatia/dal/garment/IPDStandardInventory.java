/*
 * Declares StandardInventory persistence with three list queries, each returning a raw ArrayList:
 * inventories for initial upload by wfID, all standard inventories for a list of customers, and
 * totals for one ID.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import java.util.List;
import java.util.ArrayList;
import obvatia.bl.garment.StandardInventory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of standard inventory.
 */
public interface IPDStandardInventory extends IPersistenceDelegate<StandardInventory> {

	ArrayList getStdInventoriesForInitialUpload(Transaction trans, long wfID) throws ServerArchipelException;

	/**
	 * Takes a whole Customer list and searches across all of them in one call.
	 */
	ArrayList getAllStandardInventoryForRA(Transaction trans, List<Customer> customers) throws ServerArchipelException;

	ArrayList getStdInventoryWFTotal(Transaction trans, long id) throws ServerArchipelException;
}
