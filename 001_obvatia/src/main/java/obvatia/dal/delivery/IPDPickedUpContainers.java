package obvatia.dal.delivery;

import obvatia.bl.delivery.PickedUpContainers;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for PickedUpContainers.
 */
public interface IPDPickedUpContainers extends IPersistenceDelegate<PickedUpContainers> {
}
