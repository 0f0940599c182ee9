package obvatia.dal.billing;

import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CustomerEasyCarePrice.
 */
public interface IPDCustomerEasyCarePrice extends IPersistenceDelegate<CustomerEasyCarePrice> {
}
