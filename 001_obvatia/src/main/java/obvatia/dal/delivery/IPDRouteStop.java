package obvatia.dal.delivery;

import obvatia.bl.delivery.RouteStop;
import obvatia.dal.IPDPOSequence;

/**
 * Persistence delegate for RouteStop.
 */
public interface IPDRouteStop extends IPDPOSequence<RouteStop> {
}
