/*
 * Adds to InventoryCategory persistence one query returning per-option usage flags for a category
 * and customer.
 */
package obvatia.dal.pwb;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.InventoryCategory;
import obvatia.dal.IPersistenceDelegate;

public interface IPDInventoryCategory extends IPersistenceDelegate<InventoryCategory> {

	/**
	 * Boolean[] entries are objects and may be null.
	 */
	public Boolean[] getAllUsedForOptionSelected(Transaction trans, long inventoryCategoryID, long customerID) throws ServerArchipelException;

}
