package obvatia.dal.delivery;

import obvatia.bl.delivery.ShipmentType;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ShipmentType.
 */
public interface IPDShipmentType extends IPersistenceDelegate<ShipmentType> {
}
