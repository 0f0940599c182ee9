package obvatia.dal.billing;

import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CustomerMinResValueAmount.
 */
public interface IPDCustomerMinResValueAmount extends IPersistenceDelegate<CustomerMinResValueAmount> {
}
