package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for TaxDefinition.
 */
public interface IPDTaxDefinition extends IPersistenceDelegate<PersistentObject> {
}
