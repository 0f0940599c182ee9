/*
 * Declares persistence for ContractCustomer objects on top of IPersistenceDelegate. It adds
 * lookups of the active record for a date, existence checks, bulk loading, and end-date or
 * purchase-order updates. Most lists come back as raw ArrayList, so callers cast the elements.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

public interface IPDContractCustomer extends IPersistenceDelegate<ContractCustomer>
{
	// generated members
	public ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public ContractCustomer getActiveContractCustomer(Transaction trans, long customerID, Date dDate) throws ServerArchipelException;

	public boolean hasCustomerDefinedAnyContract(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean hasDifferentMasterAccount(Transaction trans, long contractID, long newCustomerID) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long customerID, boolean onlyShowActive) throws ServerArchipelException;

	/**
	 * Unlike the overload above, takes no Transaction and no onlyShowActive flag, so a caller
	 * inside an open transaction has nothing to pass it.
	 */
	public ArrayList loadAll(long customerID) throws ServerArchipelException;

	public java.util.ArrayList loadAllAvailableContracts(Transaction trans, SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException;

	public void putEndDateOnCustPriceLists(Transaction trans, ContractCustomer contractCust, boolean putEndDate) throws ServerArchipelException;

	/**
	 * The only method here taking a ProxyCallbackProgressListener, passed before the Transaction.
	 * It returns a raw ArrayList.
	 */
	public ArrayList setContractsCustomerMasterAcc(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, Date inactiveDate) throws ServerArchipelException;

	/**
	 * Receives the contracts as a raw ArrayList, so their element type is not checked at compile
	 * time.
	 */
	public void storeContractCustomer(Transaction trans, long customerID, ArrayList contracts) throws ServerArchipelException;

	public void updateEndDateOnCustContract(Transaction trans, ContractCustomer contractCust) throws ServerArchipelException;

	public void updatePO(Transaction trans, ContractCustomer prevContractCustomer) throws ServerArchipelException;
}
