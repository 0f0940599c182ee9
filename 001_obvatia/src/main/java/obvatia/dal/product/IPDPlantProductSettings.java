/*
 * Persistence delegate for PlantProductSettings, the per-plant record for a product. It offers
 * single lookups by plant and product ID, a per-plant list filtered by SelectionCriteria, a bulk
 * save, a copy between plants, and an update that also takes a product group ID and a status flag.
 * Each call uses the caller's Transaction.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.PlantProductSettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDPlantProductSettings extends IPersistenceDelegate<PlantProductSettings>
{
	/**
	 * copyType is a plain int whose values the implementation defines; the size settings delegate
	 * takes the same parameter.
	 */
	void copyPlantProductSettings(Transaction trans, long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException;

	/**
	 * Takes productID before plantID, while getUnique takes plantID first; both are long, so
	 * swapping them still compiles.
	 */
	PlantProductSettings findPlantProductSettingsForProduct(Transaction trans, long productID, long plantID) throws ServerArchipelException;

	ArrayList getAllProductsForPlant(Transaction trans, long plantID, SelectionCriteria sc) throws ServerArchipelException;

	int getPlantProductPackingGroup(Transaction trans, long plantID, long productID) throws ServerArchipelException;

	PlantProductSettings getUnique(Transaction trans, long plantID, long productID) throws ServerArchipelException;

	void saveAllPlantProductSettings(Transaction trans, ArrayList lines) throws ServerArchipelException;

	void updatePlantProduct(Transaction trans, PlantProductSettings pps, long productGroupID, long plantID, boolean status) throws ServerArchipelException;
}
