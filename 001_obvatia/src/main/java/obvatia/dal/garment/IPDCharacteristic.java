package obvatia.dal.garment;

import obvatia.bl.garment.Characteristic;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of characteristic.
 */
public interface IPDCharacteristic extends IPersistenceDelegate<Characteristic> {

}
