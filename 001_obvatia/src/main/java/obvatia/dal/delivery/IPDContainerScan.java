package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerScan;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ContainerScan.
 */
public interface IPDContainerScan extends IPersistenceDelegate<ContainerScan> {
}
