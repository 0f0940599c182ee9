package obvatia.dal.billing;

import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CustomerSpecialCharge.
 */
public interface IPDCustomerSpecialCharge extends IPersistenceDelegate<CustomerSpecialCharge> {
}
