package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for LedgerAcctsPerTurnovergroup.
 */
public interface IPDLedgerAcctsPerTurnovergroup extends IPersistenceDelegate<PersistentObject> {
}
