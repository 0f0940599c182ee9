/*
 * Delegate typed to PersistentObject whose one extra call removes the row keyed by product, size
 * and supplier product IDs, in the caller's Transaction.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProductSizePerSupProduct extends IPersistenceDelegate<PersistentObject>
{
	void remove(Transaction trans, long productID, long sizeID, long supplierProductID) throws ServerArchipelException;
}
