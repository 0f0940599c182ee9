package obvatia.dal.garment;

import obvatia.bl.garment.SQOnSiteInventory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of sqon site inventory.
 */
public interface IPDSQOnSiteInventory extends IPersistenceDelegate<SQOnSiteInventory> {

}
