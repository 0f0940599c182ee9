package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SoilBagTag.
 */
public interface IPDSoilBagTag extends IPersistenceDelegate<SoilBagTag> {
}
