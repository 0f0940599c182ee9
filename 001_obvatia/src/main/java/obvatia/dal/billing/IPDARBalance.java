package obvatia.dal.billing;

import obvatia.bl.billing.ARBalance;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ARBalance.
 */
public interface IPDARBalance extends IPersistenceDelegate<ARBalance> {
}
