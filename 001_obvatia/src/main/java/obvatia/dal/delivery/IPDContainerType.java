package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerType;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ContainerType.
 */
public interface IPDContainerType extends IPersistenceDelegate<ContainerType> {
}
