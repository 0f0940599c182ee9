package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliveryTerm;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for DeliveryTerm.
 */
public interface IPDDeliveryTerm extends IPersistenceDelegate<DeliveryTerm> {
}
