package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for RemitBatch.
 */
public interface IPDRemitBatch extends IPersistenceDelegate<RemitBatch> {
}
