package obvatia.dal.garment;

import obvatia.bl.garment.GarmentBatchScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of garment batch scan.
 */
public interface IPDGarmentBatchScan extends IPersistenceDelegate<GarmentBatchScan> {

}
