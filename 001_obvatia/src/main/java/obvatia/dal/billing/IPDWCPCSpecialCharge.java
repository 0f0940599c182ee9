package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for WCPCSpecialCharge.
 */
public interface IPDWCPCSpecialCharge extends IPersistenceDelegate<PersistentObject> {
}
