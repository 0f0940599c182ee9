package obvatia.dal.billing;

import obvatia.bl.billing.SoilCount;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SoilCount.
 */
public interface IPDSoilCount extends IPersistenceDelegate<SoilCount> {
}
