package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliveryHistory;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for DeliveryHistory.
 */
public interface IPDDeliveryHistory extends IPersistenceDelegate<DeliveryHistory> {
}
