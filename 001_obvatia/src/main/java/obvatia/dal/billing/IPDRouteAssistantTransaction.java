package obvatia.dal.billing;

import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for RouteAssistantTransaction.
 */
public interface IPDRouteAssistantTransaction extends IPersistenceDelegate<RouteAssistantTransaction> {
}
