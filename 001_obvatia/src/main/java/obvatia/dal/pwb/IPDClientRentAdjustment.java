/*
 * Extends ClientRentAdjustment persistence with view loading, existence and negative-rent checks,
 * and price lookup. Rows are keyed by client or customer together with product, size and finishing
 * method. Screen loads come in two shapes: ClientRentAdjustmentView rows per client, or full
 * ClientRentAdjustment objects filtered by the product key. storeAll saves a whole set under one
 * ID.
 */
package obvatia.dal.pwb;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.bl.pwb.ClientRentAdjustmentView;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.dal.IPersistenceDelegate;

public interface IPDClientRentAdjustment extends IPersistenceDelegate<ClientRentAdjustment> {

	/**
	 * Returns view objects, where the next method returns full ClientRentAdjustment objects.
	 */
	public ArrayList<ClientRentAdjustmentView> loadAllForClientScreen(Transaction trans, long clientID) throws ServerArchipelException;
	public ArrayList<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(Transaction trans, long clientID, long productID, long sizeID, long finMethID) throws ServerArchipelException;
	/**
	 * Keyed by customer ID, where the two loads above use a client ID.
	 */
	public boolean existsClientRentAdjustment(Transaction trans, long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException;
	public ClientRentAdjustmentView loadClientRentAdjustmentView(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * Takes the product key, a date, the adjustment's own ID and a quantity, and answers with a
	 * boolean.
	 */
	public boolean verifyNegativeRent(Transaction trans, long clientID, long productID, long sizeID, long finishingMethodID, Date date, long clientRentAdjID, int quantity) throws ServerArchipelException;
	public ClientRentAdjustment loadClientRentAdjustment(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * Returns a double price for the product, size and finishing-method key under a customer ID.
	 */
	public double findPriceForClientRentAdjustment(Transaction trans, long productID, long sizeID, long finishMethID, long customerID) throws ServerArchipelException;

	/**
	 * The collection is typed only as Object, so its runtime type must be whatever the
	 * implementation expects.
	 */
	public void storeAll(Transaction trans, long id, Object allClientRentAdjustments) throws ServerArchipelException;

}
