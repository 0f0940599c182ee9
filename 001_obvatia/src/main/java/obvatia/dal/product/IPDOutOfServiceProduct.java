/*
 * Persistence delegate for OutOfServiceProduct that adds one boolean check by id, run inside the
 * caller's Transaction.
 */
package obvatia.dal.product;

import obvatia.bl.product.OutOfServiceProduct;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDOutOfServiceProduct extends IPersistenceDelegate<OutOfServiceProduct>
{
	boolean isOutOfServiceSRG(Transaction trans, long id) throws ServerArchipelException;
}
