package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of work order stock transaction.
 */
public interface IPDWorkOrderStockTransaction extends IPersistenceDelegate<WorkOrderStockTransaction> {

}
