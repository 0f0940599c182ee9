/*
 * Handles transport articles per plant, product and size with an existence check, a list read and
 * a bulk save, all in the caller's Transaction. The delegate is typed to the base PersistentObject
 * rather than to a specific business class.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDPlantProductSizeTranspArticle extends IPersistenceDelegate<PersistentObject>
{
	boolean existsMaxCartTransportArticlesPerPlantProductSize(Transaction trans, long plantID, long productID, long sizeDefID) throws ServerArchipelException;

	ArrayList getTransportArticlesPerPlantProductSize(Transaction trans, long plantID, long productID, long sizeID) throws ServerArchipelException;

	void saveTransportArticlesPerPlantProductSize(Transaction trans, ArrayList lines) throws ServerArchipelException;
}
