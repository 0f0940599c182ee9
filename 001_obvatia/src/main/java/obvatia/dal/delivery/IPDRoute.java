package obvatia.dal.delivery;

import obvatia.bl.delivery.Route;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for Route.
 */
public interface IPDRoute extends IPersistenceDelegate<Route> {
}
