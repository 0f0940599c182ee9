package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for RouteTransTypeReasonCode.
 */
public interface IPDRouteTransTypeReasonCode extends IPersistenceDelegate<PersistentObject> {
}
