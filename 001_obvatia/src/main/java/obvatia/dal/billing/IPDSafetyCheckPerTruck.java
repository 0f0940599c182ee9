package obvatia.dal.billing;

import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SafetyCheckPerTruck.
 */
public interface IPDSafetyCheckPerTruck extends IPersistenceDelegate<SafetyCheckPerTruck> {
}
