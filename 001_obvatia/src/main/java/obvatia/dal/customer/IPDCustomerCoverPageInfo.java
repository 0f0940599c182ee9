/*
 * Declares the persistence contract for CustomerCoverPageInfo, using only inherited operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerCoverPageInfo;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCustomerCoverPageInfo extends IPersistenceDelegate<CustomerCoverPageInfo>
{
}
