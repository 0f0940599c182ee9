package obvatia.dal.billing;

import obvatia.bl.billing.ARTransactionCommission;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ARTransactionCommission.
 */
public interface IPDARTransactionCommission extends IPersistenceDelegate<ARTransactionCommission> {
}
