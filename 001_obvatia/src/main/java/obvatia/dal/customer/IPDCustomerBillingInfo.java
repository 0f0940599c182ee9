/*
 * Declares the persistence operations for customer billing information. These are a credit-history
 * lookup by id and two loaders that fill a CustomerBillingInfo the caller already holds, all run
 * inside the caller's Transaction.
 */
package obvatia.dal.customer;

import obvatia.bl.billing.CustomerCreditHistory;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerBillingInfo extends IPersistenceDelegate<CustomerBillingInfo>
{
	// generated members
	public CustomerCreditHistory getCustomerCreditHistory(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Returns void, so the passed object is where loaded data lands; loadReferences chooses
	 * whether related references are loaded too.
	 */
	public void loadInfo(Transaction trans, CustomerBillingInfo cbi, boolean loadReferences) throws ServerArchipelException;

	/**
	 * The lighter counterpart of loadInfo, taking no references flag.
	 */
	public void loadMinimalInfo(Transaction trans, CustomerBillingInfo customerBillingInfo) throws ServerArchipelException;
}
