package obvatia.dal.billing;

import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SafetyCheckHistory.
 */
public interface IPDSafetyCheckHistory extends IPersistenceDelegate<SafetyCheckHistory> {
}
