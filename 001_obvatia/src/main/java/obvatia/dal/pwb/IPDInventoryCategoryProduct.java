/*
 * Handles the products of an inventory category as child records typed as PersistentObject. It
 * loads them, lists available products, copies products between categories, checks product usage
 * and removes a link.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPDPOChild;

public interface IPDInventoryCategoryProduct extends IPDPOChild<PersistentObject> {

	public ArrayList loadAll(Transaction trans, long inventoryCategoryID) throws ServerArchipelException;
	/**
	 * Narrows by customer, category and tax group, and takes useForInvoicing as an int.
	 */
	public ArrayList getAllAvailableProductsPerInventoryCategory(Transaction trans, long customerID, long inventoryCategoryID, long taxGroupID, int useForInvoicing) throws ServerArchipelException;
	/**
	 * The only method here that takes a CallbackObject, passed before the Transaction. It copies
	 * from one category ID to another for a customer, with eraseProducts and useForInvoicing
	 * passed through.
	 */
	public void copyProductsFromInventoryCategory(CallbackObject callbackObject, Transaction trans, long fromInventoryCategoryID, long toInventoryCategoryID, long customerID, boolean eraseProducts, int useForInvoicing) throws ServerArchipelException;
	public boolean existsInventoryCategoryForProduct(Transaction trans, long productID) throws ServerArchipelException;
	/**
	 * Removes by the pair of category and product IDs.
	 */
	public void remove(Transaction trans, long inventoryCategoryID, long productID) throws ServerArchipelException;
}
