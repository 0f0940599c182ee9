/*
 * Declares persistence for ProductGroupPerCustomer rows identified by a customer id and a product
 * group id, covering lookup, detail loading, removal and deactivation. Every method takes a
 * caller-supplied Transaction, so all of them work within the caller's unit of work.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.product.Activity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

public interface IPDProductGroupPerCustomer extends IPersistenceDelegate<ProductGroupPerCustomer>
{
	// generated members
	public long checkForActiveLines(Transaction trans, String tableName, long customer_id, long productgroup_id) throws ServerArchipelException;

	public ArrayList getAllProductGroupsPerCustomer(Transaction trans, long customerID, long languageID, boolean onlyActive) throws ServerArchipelException;

	public void loadInfo(Transaction trans, ProductGroupPerCustomer pgpc, boolean flag) throws ServerArchipelException;

	/**
	 * Identifies the row by the customer_id and productgroup_id pair instead of by an entity
	 * object.
	 */
	public void remove(Transaction trans, long customer_id, long productgroup_id) throws ServerArchipelException;

	/**
	 * Receives a ProxyCallbackProgressListener before the Transaction, and a whole Customer and
	 * Activity rather than ids.
	 */
	public void setProductGroupPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, Activity activity) throws ServerArchipelException;
}
