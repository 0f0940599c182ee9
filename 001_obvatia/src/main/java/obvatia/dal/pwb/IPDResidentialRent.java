/*
 * Extends ResidentialRent persistence with a move of rent between customer and clients, and with
 * lookups per customer and date. The three load queries narrow step by step: products, then size
 * definitions for a product, then finishing methods for a product and size. A caller can chain
 * them, feeding each chosen ID into the next call.
 */
package obvatia.dal.pwb;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.pwb.ClientRentAdjustmentView;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.IPersistenceDelegate;

public interface IPDResidentialRent extends IPersistenceDelegate<ResidentialRent> {

	/**
	 * Takes a target customer, a source and a target client, a reason code and an int mode, and
	 * returns nothing.
	 */
	public void moveRentForCustomer(Transaction trans, long toCustomerID, long fromClientID, long clientID, long reasonCodeForRent, int mode) throws ServerArchipelException;
	/**
	 * Returns ClientRentAdjustmentView objects, the same view type used by
	 * IPDClientRentAdjustment.
	 */
	public ArrayList<ClientRentAdjustmentView> loadResidentialRentForNewClient(Transaction trans, long customerID, Date date) throws ServerArchipelException;
	public ArrayList loadResidentialRentProducts(Transaction trans, long customerID, Date date) throws ServerArchipelException;
	public ArrayList loadResidentialRentSizeDefinitionsForProduct(Transaction trans, long customerID, Date date, long productID) throws ServerArchipelException;
	/**
	 * Needs both the product ID and the size ID chosen in the previous steps.
	 */
	public ArrayList loadResidentialRentFinMethodsForProductAndSize(Transaction trans, long customerID, Date date, long productID, long sizeID) throws ServerArchipelException;

}
