/*
 * Persistence delegate for PlantProduct scoped by plant: rows are addressed by the pair of plant
 * and product IDs, lists are filtered with SelectionCriteria, and products are stored as one whole
 * list per plant. All operations run in the caller's Transaction.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.PlantProduct;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDPlantProduct extends IPersistenceDelegate<PlantProduct>
{
	void deletePlantProduct(Transaction trans, long plantID, long productID) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, SelectionCriteria sc, long plantID) throws ServerArchipelException;

	ArrayList loadAllProducts(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Receives the full product list for one plant in a single call.
	 */
	void storeAll(Transaction trans, long plantID, ArrayList products) throws ServerArchipelException;
}
