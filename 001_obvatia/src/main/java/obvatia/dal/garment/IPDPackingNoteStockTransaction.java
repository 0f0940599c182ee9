package obvatia.dal.garment;

import obvatia.bl.garment.PackingNoteStockTransaction;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of packing note stock transaction.
 */
public interface IPDPackingNoteStockTransaction extends IPersistenceDelegate<PackingNoteStockTransaction> {
}
