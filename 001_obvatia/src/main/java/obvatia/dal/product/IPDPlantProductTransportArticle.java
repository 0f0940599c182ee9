/*
 * Handles transport articles per plant and product, the level above the per-size delegate. It has
 * the same existence check, list read and bulk save in the caller's Transaction and is likewise
 * typed to PersistentObject.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDPlantProductTransportArticle extends IPersistenceDelegate<PersistentObject>
{
	boolean existsMaxCartTransportArticlesPerPlantProduct(Transaction trans, long plantID, long productID) throws ServerArchipelException;

	ArrayList getTransportArticlesPerPlantProduct(Transaction trans, long plantID, long productID) throws ServerArchipelException;

	void saveTransportArticlesPerPlantProduct(Transaction trans, ArrayList lines) throws ServerArchipelException;
}
