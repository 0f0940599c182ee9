package obvatia.dal.delivery;

import obvatia.bl.delivery.InternetOrder;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for InternetOrder.
 */
public interface IPDInternetOrder extends IPersistenceDelegate<InternetOrder> {
}
