/*
 * Declares storage for GarmentBatchScan records: scan checks and counts per batch and unique item,
 * and a lookup of the last open batch for an item.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.GarmentBatchScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of garment batch scan.
 */
public interface IPDGarmentBatchScan extends IPersistenceDelegate<GarmentBatchScan> {

	/**
	 * Returns an int rather than a boolean, so callers must read the value as the implementation
	 * defines it.
	 */
	int isUniqueItemScannedIn(Transaction trans, long garmentBatchID, long uniqueItemID, int scanType) throws ServerArchipelException;

	int isUniqueItemScannedInAnotherBatch(Transaction trans, long garmentBatchID, long uniqueItemID) throws ServerArchipelException;

	int getNumberOfScans(Transaction trans, long garmentBatchID, int scanType) throws ServerArchipelException;

	GarmentBatch getLastOpenBatchForItem(Transaction trans, long uniqueItemID) throws ServerArchipelException;
}
