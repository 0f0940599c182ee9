package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of temporary garment rent stop.
 */
public interface IPDTemporaryGarmentRentStop extends IPersistenceDelegate<PersistentObject> {

}
