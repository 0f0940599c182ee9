package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ARTransaction.
 */
public interface IPDARTransaction extends IPersistenceDelegate<ARTransaction> {
}
