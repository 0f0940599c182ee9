package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for Statement.
 */
public interface IPDStatement extends IPersistenceDelegate<PersistentObject> {
}
