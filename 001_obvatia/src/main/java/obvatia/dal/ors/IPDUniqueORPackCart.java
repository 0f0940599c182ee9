/*
 * Adds two checks to the generic UniqueORPackCart delegate: a boolean for a unique item on a given
 * cart, and a long for a unique item id alone.
 */
package obvatia.dal.ors;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.ors.UniqueORPackCart;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueORPackCart extends IPersistenceDelegate<UniqueORPackCart> {

	public boolean existUniqueORPackCartForUniqueItem(Transaction trans, long uniqueItemID, long cartID) throws ServerArchipelException;
	public long existUniqueORPackForUniqueItem(Transaction trans, long id) throws ServerArchipelException;

}
