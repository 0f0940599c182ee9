package obvatia.dal.billing;

import obvatia.bl.billing.SpecialCharge;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SpecialCharge.
 */
public interface IPDSpecialCharge extends IPersistenceDelegate<SpecialCharge> {
}
