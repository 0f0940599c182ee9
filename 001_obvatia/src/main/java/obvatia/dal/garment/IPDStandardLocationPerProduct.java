/*
 * Declares StandardLocationPerProduct persistence. It returns entries for a plant and a batch of
 * product IDs, checks whether a StockQuantity sits in a standard location, and loads all entries
 * for one stock room location.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.StockQuantity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of standard location per product.
 */
public interface IPDStandardLocationPerProduct extends IPersistenceDelegate<StandardLocationPerProduct> {

	/**
	 * Product IDs come as a long array, so one call covers several products.
	 */
	ArrayList getAllForPlantAndProduct(Transaction trans, long plantId, long[] productIds) throws ServerArchipelException;

	boolean isLocationDefinedAsStandard(Transaction tr, StockQuantity stockQuantity) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long stockRoomLocationID) throws ServerArchipelException;
}
