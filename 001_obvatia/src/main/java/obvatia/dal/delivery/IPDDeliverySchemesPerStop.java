package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for DeliverySchemesPerStop.
 */
public interface IPDDeliverySchemesPerStop extends IPersistenceDelegate<DeliverySchemesPerStop> {
}
