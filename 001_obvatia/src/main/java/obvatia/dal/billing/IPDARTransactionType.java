package obvatia.dal.billing;

import obvatia.bl.billing.ARTransactionType;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ARTransactionType.
 */
public interface IPDARTransactionType extends IPersistenceDelegate<ARTransactionType> {
}
