package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of delivered qty per inventory.
 */
public interface IPDDeliveredQtyPerInventory extends IPersistenceDelegate<PersistentObject> {

}
