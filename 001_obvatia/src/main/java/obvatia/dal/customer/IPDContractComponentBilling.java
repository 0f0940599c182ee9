/*
 * Declares persistence for ContractComponentBilling objects, adding a lookup that returns a long
 * contract ID for a customer ID and a java.sql.Date.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContractComponentBilling;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContractComponentBilling extends IPersistenceDelegate<ContractComponentBilling>
{

	/**
	 * The contract of the customer with a billing component (a billing or all-inclusive contract)
	 * active on the date; 0 when there is none.
	 */
	public long getActiveBillingOrAllInclusiveContractID(obvatia.dal.Transaction trans, long customerID, java.sql.Date date) throws obvatia.exceptions.ServerArchipelException;
}
