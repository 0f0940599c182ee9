package obvatia.dal.billing;

import obvatia.bl.billing.ARTransactionDetail;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ARTransactionDetail.
 */
public interface IPDARTransactionDetail extends IPersistenceDelegate<ARTransactionDetail> {
}
