package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for PLPCInsurancePrice.
 */
public interface IPDPLPCInsurancePrice extends IPersistenceDelegate<PersistentObject> {
}
