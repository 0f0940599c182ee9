package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of standard location per size.
 */
public interface IPDStandardLocationPerSize extends IPersistenceDelegate<PersistentObject> {

}
