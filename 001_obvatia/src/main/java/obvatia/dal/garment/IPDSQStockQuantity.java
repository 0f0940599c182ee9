package obvatia.dal.garment;

import obvatia.bl.garment.SQStockQuantity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of sqstock quantity.
 */
public interface IPDSQStockQuantity extends IPersistenceDelegate<SQStockQuantity> {

}
