package obvatia.dal.delivery;

import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CleanCountDelivery.
 */
public interface IPDCleanCountDelivery extends IPersistenceDelegate<CleanCountDelivery> {
}
