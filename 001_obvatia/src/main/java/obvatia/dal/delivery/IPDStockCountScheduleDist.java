package obvatia.dal.delivery;

import obvatia.bl.delivery.StockCountScheduleDist;
import obvatia.dal.IPDPOSequence;

/**
 * Persistence delegate for StockCountScheduleDist.
 */
public interface IPDStockCountScheduleDist extends IPDPOSequence<StockCountScheduleDist> {
}
