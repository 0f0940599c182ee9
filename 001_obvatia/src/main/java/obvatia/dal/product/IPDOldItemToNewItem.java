/*
 * Persistence delegate for OldItemToNewItem whose one extra operation receives a CallbackObject
 * and the caller's Transaction. Unlike the other delegates, it takes the Transaction last.
 */
package obvatia.dal.product;

import obvatia.bl.product.OldItemToNewItem;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDOldItemToNewItem extends IPersistenceDelegate<OldItemToNewItem>
{
	void convertOldProductToNewProduct(CallbackObject pl, Transaction trans) throws ServerArchipelException;
}
