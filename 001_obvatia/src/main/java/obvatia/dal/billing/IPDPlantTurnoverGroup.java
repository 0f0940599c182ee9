package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for PlantTurnoverGroup.
 */
public interface IPDPlantTurnoverGroup extends IPersistenceDelegate<PlantTurnoverGroup> {
}
