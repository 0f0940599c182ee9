package obvatia.dal.garment;

import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of characteristics template.
 */
public interface IPDCharacteristicsTemplate extends IPersistenceDelegate<CharacteristicsTemplate> {

}
