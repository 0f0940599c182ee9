package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for FinanceCharge.
 */
public interface IPDFinanceCharge extends IPersistenceDelegate<FinanceCharge> {
}
