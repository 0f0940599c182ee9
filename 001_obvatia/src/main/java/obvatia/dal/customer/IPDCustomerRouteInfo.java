/*
 * Declares the persistence contract for CustomerRouteInfo. Its loadInfo returns void, so results
 * reach the caller only through routeInfo or through an exception.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerRouteInfo extends IPersistenceDelegate<CustomerRouteInfo>
{
	// generated members
	public void loadInfo(Transaction trans, CustomerRouteInfo routeInfo, boolean ignoreMissing) throws ServerArchipelException;
}
