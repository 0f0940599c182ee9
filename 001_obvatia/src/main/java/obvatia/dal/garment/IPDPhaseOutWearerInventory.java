package obvatia.dal.garment;

import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of phase out wearer inventory.
 */
public interface IPDPhaseOutWearerInventory extends IPersistenceDelegate<PhaseOutWearerInventory> {

}
