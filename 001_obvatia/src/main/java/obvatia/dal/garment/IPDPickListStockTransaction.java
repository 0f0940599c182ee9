package obvatia.dal.garment;

import obvatia.bl.garment.PickListStockTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of pick list stock transaction.
 */
public interface IPDPickListStockTransaction extends IPersistenceDelegate<PickListStockTransaction> {

}
