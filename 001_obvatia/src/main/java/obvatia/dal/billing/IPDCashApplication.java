package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CashApplication.
 */
public interface IPDCashApplication extends IPersistenceDelegate<CashApplication> {
}
