package obvatia.dal.delivery;

import obvatia.bl.delivery.WeighingHistory;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for WeighingHistory.
 */
public interface IPDWeighingHistory extends IPersistenceDelegate<WeighingHistory> {
}
