package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of sorting definition.
 */
public interface IPDSortingDefinition extends IPersistenceDelegate<PersistentObject> {

}
