package obvatia.dal.garment;

import obvatia.bl.garment.PickListLineAS;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of pick list line as.
 */
public interface IPDPickListLineAS extends IPersistenceDelegate<PickListLineAS> {

}
