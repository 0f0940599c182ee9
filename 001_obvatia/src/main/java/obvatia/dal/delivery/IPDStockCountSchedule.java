package obvatia.dal.delivery;

import obvatia.bl.delivery.StockCountSchedule;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for StockCountSchedule.
 */
public interface IPDStockCountSchedule extends IPersistenceDelegate<StockCountSchedule> {
}
