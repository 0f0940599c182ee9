package obvatia.dal.delivery;

import obvatia.bl.delivery.Truck;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for Truck.
 */
public interface IPDTruck extends IPersistenceDelegate<Truck> {
}
