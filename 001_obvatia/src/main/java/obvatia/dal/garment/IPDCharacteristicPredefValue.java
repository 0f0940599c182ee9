package obvatia.dal.garment;

import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of characteristic predef value.
 */
public interface IPDCharacteristicPredefValue extends IPersistenceDelegate<CharacteristicPredefValue> {

}
