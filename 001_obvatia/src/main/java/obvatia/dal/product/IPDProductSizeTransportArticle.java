/*
 * Handles transport articles per product and size with an existence check and a bulk save in the
 * caller's Transaction. Unlike the plant-level variants it has no list read, and it is typed to
 * PersistentObject.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProductSizeTransportArticle extends IPersistenceDelegate<PersistentObject>
{
	boolean existsMaxCartTransportArticlesPerProductSize(Transaction trans, long productID, long sizeDefID) throws ServerArchipelException;

	void saveTransportArticlesPerProductSize(Transaction trans, ArrayList lines) throws ServerArchipelException;
}
