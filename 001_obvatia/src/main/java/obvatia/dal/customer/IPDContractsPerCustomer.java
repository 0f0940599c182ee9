/*
 * Declares persistence for ContractsPerCustomer objects on top of IPersistenceDelegate. It adds
 * single-record lookups by customer and date or by master account, a raw-list loadAll, and bulk
 * updates for inactivation and contact-person replacement.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.Competitor;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

public interface IPDContractsPerCustomer extends IPersistenceDelegate<ContractsPerCustomer>
{
	// generated members
	public ContractsPerCustomer getActiveContract(Transaction trans, long customerID, Date dDate) throws ServerArchipelException;

	/**
	 * Takes only a masterAccountID and no date, unlike getActiveContract above.
	 */
	public ContractsPerCustomer getYoungestAndActiveContract(Transaction trans, long masterAccountID) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Takes a ProxyCallbackProgressListener before the Transaction, as
	 * setContractsCustomerMasterAcc in IPDContractCustomer does, and returns nothing.
	 */
	public void setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, Date inactiveDate, GainLostReason lostReason, Competitor competitor) throws ServerArchipelException;

	public void updateContractsPerCustForReplacedPerson(Transaction trans, long contactPersonID, long newContactPersonID) throws ServerArchipelException;
}
