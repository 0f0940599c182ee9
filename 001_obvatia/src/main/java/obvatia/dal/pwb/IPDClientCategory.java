/*
 * Adds to ClientCategory persistence one query, which returns per-option usage flags for a
 * customer and a client category.
 */
package obvatia.dal.pwb;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.ClientCategory;
import obvatia.dal.IPersistenceDelegate;

public interface IPDClientCategory extends IPersistenceDelegate<ClientCategory> {

	/**
	 * The Boolean[] is an array of objects, so callers must allow for null entries as well as true
	 * and false. With allCategories the category ID may not be the only one considered.
	 */
	public Boolean[] getAllUsedForOptionSelectedPerClientCategory(Transaction trans, long customerID, long clientCategoryID, boolean allCategories) throws ServerArchipelException;

}
