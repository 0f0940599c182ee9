/*
 * Declares cart persistence and the cart operations other code calls through this interface. It
 * covers linking carts to cleanroom batches and sterilization runs, cart lookup by text in three
 * overloads, and availability and load checks. It also declares cart lists for combo boxes and
 * cart contents by selection criteria. Every operation runs in the transaction passed in.
 */
package obvatia.dal.ors;

import java.util.List;

import java.util.ArrayList;
import obvatia.bl.ors.CartInfo;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import obvatia.bl.ors.Cart;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCart extends IPersistenceDelegate<Cart> {

	/**
	 * Takes the cart ID and a second ID, and returns a boolean.
	 */
	public boolean disconnectCartFromCleanroombatch(Transaction trans, long cartID, long id) throws ServerArchipelException;
	public ArrayList getCurrentContents(Transaction trans, SelectionCriteria sc, long cartID) throws ServerArchipelException;
	public int getNextValueForCartNumber(Transaction trans, long plantID) throws ServerArchipelException;
	public void updateCartForPackScan(Transaction trans, Cart cart) throws ServerArchipelException;
	/**
	 * The three lookups share the text argument; the longer forms add a sterilizer ID, as int in
	 * one and long in the other.
	 */
	public CartInfo getCartByIDCodeOrNumberCheck(Transaction trans, String text) throws ServerArchipelException;
	public CartInfo getCartByIDCodeOrNumberCheck(Transaction trans, String text, int sterilizerID, Object unused, boolean checkForSterilizationProcess) throws ServerArchipelException;
	public CartInfo getCartByIDCodeOrNumberCheck(Transaction trans, String text, long sterilizerID, CartInfo firstCart) throws ServerArchipelException;
	public boolean isCartLoaded(Transaction trans, long treatmentTypeID) throws ServerArchipelException;
	public void updateCartToAvailable(Transaction trans, long sterilizationRun) throws ServerArchipelException;
	public void disconnectCart(Transaction trans, long cartID) throws ServerArchipelException;
	public Cart getFirstCartForSterilizationRun(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * Takes a sterilization run ID and a list of cart IDs at once.
	 */
	public void connectCartToSterilizationRun(Transaction trans, long srID, ArrayList cartIDs) throws ServerArchipelException;
	public boolean isCartStillAvailable(Transaction trans, long cartID) throws ServerArchipelException;
	public List<Cart> getCollectionForComboBox(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * Differs from the plain combo box list by its cleanroom batch ID.
	 */
	public List<Cart> getCollectionForComboBoxModifyBatch(Transaction trans, SelectionCriteria sc, long cleanroomBatchID) throws ServerArchipelException;
	public boolean checkCartLinkedToCleanroomBatch(Transaction trans, long cleanroomBatchId) throws ServerArchipelException;

	public void connectCartToCleanroombatch(Transaction trans, long id, long cartID) throws ServerArchipelException;

}
