package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatchContents;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SortBatchContents.
 */
public interface IPDSortBatchContents extends IPersistenceDelegate<SortBatchContents> {
}
