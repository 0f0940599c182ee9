package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SortBatchDefinition.
 */
public interface IPDSortBatchDefinition extends IPersistenceDelegate<SortBatchDefinition> {
}
