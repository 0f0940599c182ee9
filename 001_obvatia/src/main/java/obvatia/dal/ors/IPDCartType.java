/*
 * Declares cart type persistence plus two lists by selection criteria, one for combo boxes and one
 * for the carts table.
 */
package obvatia.dal.ors;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import obvatia.bl.ors.CartType;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCartType extends IPersistenceDelegate<CartType> {

	public ArrayList getAllCartTypesForComboBox(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
	public ArrayList getCollectionForCartsTable(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

}
