/*
 * Extends ClientInvoiceCategory persistence. It lists clients per category, returns categories for
 * the web, and decides whether a client billing tab is shown, all per customer.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.IPersistenceDelegate;

public interface IPDClientInvoiceCategory extends IPersistenceDelegate<ClientInvoiceCategory> {

	public ArrayList getAllClientsPerClientInvoiceCategory(Transaction trans, long customerID, long clientInvoiceCategoryID) throws ServerArchipelException;
	/**
	 * Returns a typed list of categories for a customer; onlyDefault is passed through as a flag.
	 */
	public ArrayList<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(Transaction trans, long customerID, boolean onlyDefault) throws ServerArchipelException;
	/**
	 * Answers with a boolean per customer ID.
	 */
	public boolean showClientBillingTabOnWeb(Transaction trans, long customerID) throws ServerArchipelException;

}
