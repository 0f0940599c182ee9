package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for StockCountScheduleMobileDevice.
 */
public interface IPDStockCountScheduleMobileDevice extends IPersistenceDelegate<PersistentObject> {
}
