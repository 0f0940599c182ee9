package obvatia.dal.customer;

import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCustomerResidentialRentPrice extends IPersistenceDelegate<CustomerResidentialRentPrice>
{
}
