/*
 * Handles the charges of a client invoice category as child records. It loads them per category,
 * fetches lines to invoice and removes one charge by category and special-charge ID.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
import obvatia.dal.IPDPOChild;

public interface IPDClientInvoiceCategoryCharge extends IPDPOChild<ClientInvoiceCategoryCharge> {

	public ArrayList loadAll(Transaction trans, long idInvoiceCategory) throws ServerArchipelException;

	public ArrayList getLinesToInvoice(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * Removes by the pair of invoice category ID and special charge ID rather than by the charge's
	 * own ID.
	 */
	public void remove(Transaction trans, long clientInvoiceCategoryID, long specialChargeID) throws ServerArchipelException;
}
