package obvatia.dal.billing;

import obvatia.bl.billing.SoilHistory;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SoilHistory.
 */
public interface IPDSoilHistory extends IPersistenceDelegate<SoilHistory> {
}
