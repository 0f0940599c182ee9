package obvatia.dal.billing;

import obvatia.bl.billing.RouteTransactionType;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for RouteTransactionType.
 */
public interface IPDRouteTransactionType extends IPersistenceDelegate<RouteTransactionType> {
}
