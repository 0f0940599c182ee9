package obvatia.dal.delivery;

import obvatia.bl.delivery.Status;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for Status.
 */
public interface IPDStatus extends IPersistenceDelegate<Status> {
}
