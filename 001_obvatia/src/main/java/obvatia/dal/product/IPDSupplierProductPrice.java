/*
 * Delegate typed to PersistentObject whose one extra call returns a double purchase price for a
 * product and size definition, in the caller's Transaction.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSupplierProductPrice extends IPersistenceDelegate<PersistentObject>
{
	double getPurchasePriceForSQExtension(Transaction trans, long ilProductID, long ilSizeDefinitionID) throws ServerArchipelException;
}
