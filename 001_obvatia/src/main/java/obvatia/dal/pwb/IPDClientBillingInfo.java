/*
 * Adds client-billing queries to the generic ClientBillingInfo persistence. They update an invoice
 * recipient, fill Fibu details for a Client, list debtors and test for an insurance company,
 * always within the caller's Transaction.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;

import obvatia.bl.pwb.Client;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.dal.IPersistenceDelegate;

public interface IPDClientBillingInfo extends IPersistenceDelegate<ClientBillingInfo> {

	/**
	 * Takes a client ID and a web user ID and returns nothing.
	 */
	public void updateSendInvoiceTo(Transaction trans, long clientID, long webUserID) throws ServerArchipelException;
	/**
	 * Receives a Client object and returns nothing.
	 */
	public void loadDetailsForFibu(Transaction trans, Client arTransClient) throws ServerArchipelException;
	public ArrayList getAllDebtorsForBookkeeppingSystem(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * Has the same parameters and raw ArrayList result as getAllDebtorsForBookkeeppingSystem
	 * above.
	 */
	public ArrayList getAllDebtorsForBookkeeppingFibu(Transaction trans, long id) throws ServerArchipelException;
	public boolean isInsuranceCompany(Transaction trans, long id) throws ServerArchipelException;

}
