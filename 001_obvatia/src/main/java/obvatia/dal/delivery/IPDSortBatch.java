package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatch;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SortBatch.
 */
public interface IPDSortBatch extends IPersistenceDelegate<SortBatch> {
}
