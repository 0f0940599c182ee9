package obvatia.dal.garment;

import obvatia.bl.garment.SQWearer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of sqwearer.
 */
public interface IPDSQWearer extends IPersistenceDelegate<SQWearer> {

}
