package obvatia.dal.garment;

import obvatia.bl.garment.GarmentBatchSort;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of garment batch sort.
 */
public interface IPDGarmentBatchSort extends IPersistenceDelegate<GarmentBatchSort> {

}
