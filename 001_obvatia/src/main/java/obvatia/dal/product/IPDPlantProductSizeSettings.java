/*
 * Follows the same per-plant pattern as the product settings delegate, one level finer. Records
 * are keyed by plant, product and size definition, and they can be copied between plants, listed
 * per plant with SelectionCriteria and saved in bulk.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDPlantProductSizeSettings extends IPersistenceDelegate<PlantProductSizeSettings>
{
	void copyPlantSizeSettings(Transaction trans, long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException;

	ArrayList getAllProductSizesForPlant(Transaction trans, long plantID, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * All three keys are long, so passing them out of order still compiles.
	 */
	PlantProductSizeSettings getUnique(Transaction transaction, long plantID, long productID, long sizeDefinitionID) throws ServerArchipelException;

	void saveAllPlantProductSizeSettings(Transaction trans, ArrayList lines) throws ServerArchipelException;
}
