/*
 * Declares storage for GarmentBatch records with two box queries, both taking the batch ID and
 * returning an int.
 */
package obvatia.dal.garment;

import obvatia.dal.Transaction;
import obvatia.bl.garment.GarmentBatch;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of garment batch.
 */
public interface IPDGarmentBatch extends IPersistenceDelegate<GarmentBatch> {

	int getNextBoxNumberForBatch(Transaction trans, long id) throws ServerArchipelException;

	int getNumberOfBoxesInBatch(Transaction trans, long id) throws ServerArchipelException;
}
