package obvatia.dal.customer;

import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.dal.IPersistenceDelegate;

/** The cost specifications of the customers (CUSTOMERCOSTSPECIFICATION). */
public interface IPDCustomerCostSpecification extends IPersistenceDelegate<CustomerCostSpecification> {
}
