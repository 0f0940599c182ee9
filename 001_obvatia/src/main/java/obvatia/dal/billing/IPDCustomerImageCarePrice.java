package obvatia.dal.billing;

import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CustomerImageCarePrice.
 */
public interface IPDCustomerImageCarePrice extends IPersistenceDelegate<CustomerImageCarePrice> {
}
