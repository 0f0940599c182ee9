package obvatia.dal.garment;

import obvatia.bl.garment.ExtStockTransType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of ext stock trans type.
 */
public interface IPDExtStockTransType extends IPersistenceDelegate<ExtStockTransType> {

}
