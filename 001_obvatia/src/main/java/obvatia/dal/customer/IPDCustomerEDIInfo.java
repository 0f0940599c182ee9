/*
 * Declares the persistence contract for CustomerEDIInfo, using only inherited operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCustomerEDIInfo extends IPersistenceDelegate<CustomerEDIInfo>
{
}
