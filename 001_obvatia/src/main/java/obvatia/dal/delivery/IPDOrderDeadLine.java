package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for OrderDeadLine.
 */
public interface IPDOrderDeadLine extends IPersistenceDelegate<PersistentObject> {
}
