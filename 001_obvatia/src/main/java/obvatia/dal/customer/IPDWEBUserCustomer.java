/*
 * Declares persistence for WEBUserCustomer links between a web user and customers, adding bulk
 * load and store and two DTO lists for different clients.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.WEBUserCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseCustomerDTO;
import obvatia.dto.la.LACustomerDTO;
import obvatia.exceptions.ServerArchipelException;

public interface IPDWEBUserCustomer extends IPersistenceDelegate<WEBUserCustomer>
{
	// generated members
	public List<ItemDispenseCustomerDTO> getWebUserCustomersForItemDispense(Transaction trans, long webUserID) throws ServerArchipelException;

	public ArrayList<LACustomerDTO> getWebUserCustomersForLA(Transaction trans, long webUserID) throws ServerArchipelException;

	/**
	 * Takes both the web user id and the customer id and returns a primitive boolean.
	 */
	public boolean hasWEBUserDepartments(Transaction trans, long webUserID, long customerID) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long webuserID) throws ServerArchipelException;

	/**
	 * Stores a raw ArrayList of customers for one web user id.
	 */
	public void storeAll(Transaction trans, long webUserID, ArrayList allCustomers) throws ServerArchipelException;
}
