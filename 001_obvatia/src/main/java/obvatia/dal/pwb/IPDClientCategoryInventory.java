/*
 * Extends ClientCategoryInventory persistence. It lists client categories per inventory category,
 * and checks whether inventories or products are already linked to a client category.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.ClientCategoryInventory;
import obvatia.dal.IPersistenceDelegate;

public interface IPDClientCategoryInventory extends IPersistenceDelegate<ClientCategoryInventory> {

	public ArrayList getAllClientCategoriesPerInvenotryCategory(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * Answers with a boolean for one client category ID.
	 */
	public boolean hasInventoriesLinked(Transaction trans, long clientCategoryID) throws ServerArchipelException;
	/**
	 * Needs both the client category ID and the inventory category ID.
	 */
	public boolean hasProductsAlreadyLinkedToClientCategory(Transaction trans, long clientCategoryID, long inventoryCategoryID) throws ServerArchipelException;

}
