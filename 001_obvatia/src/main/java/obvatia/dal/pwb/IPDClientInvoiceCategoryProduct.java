/*
 * Handles the products of a client invoice category as child records typed as PersistentObject. It
 * loads them, lists available products per customer, reads a self-paid value and removes an entry.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPDPOChild;

public interface IPDClientInvoiceCategoryProduct extends IPDPOChild<PersistentObject> {

	public ArrayList loadAll(Transaction trans, long clientInvoiceCategoryID) throws ServerArchipelException;
	public ArrayList getAllAvailableProductsPerClientInvoiceCategory(Transaction trans, long customerID, long clientInvoiceCategoryID) throws ServerArchipelException;

	/**
	 * Returns an int for a client and a product, size and finishing-method key.
	 */
	public int getClientInvoiceCategoryProductSelfPaid(Transaction trans, long clientID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;
	/**
	 * Removes by invoice category ID plus product, size and finishing method, not by a single
	 * record ID.
	 */
	public void remove(Transaction trans, long clientInvoiceCategoryID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;
}
