package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for MiscellaneousCharge.
 */
public interface IPDMiscellaneousCharge extends IPersistenceDelegate<MiscellaneousCharge> {
}
