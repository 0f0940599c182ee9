package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ActivityPerInvoice.
 */
public interface IPDActivityPerInvoice extends IPersistenceDelegate<PersistentObject> {
}
