package obvatia.dal.delivery;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ContainersPerStop.
 */
public interface IPDContainersPerStop extends IPersistenceDelegate<ContainersPerStop> {
}
