/*
 * Declares persistence for CostCenter objects on top of IPersistenceDelegate. It adds
 * customer-scoped queries that return raw ArrayLists, and void updates that change cost centers or
 * their groups for a customer. Every method takes the caller's Transaction first.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CostCenter;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCostCenter extends IPersistenceDelegate<CostCenter>
{
	// generated members
	public void connectUnlinkedCostCentersToCostCenterGroup(Transaction trans, long customerID) throws ServerArchipelException;

	public ArrayList getHistoryCostCenter(Transaction trans, long distPointLinkID, long id) throws ServerArchipelException;

	public void updateCostCenterForReplacedPerson(Transaction trans, long contactPersonID, long newContactPersonID) throws ServerArchipelException;

	/**
	 * This and the method below share the (trans, id, customerID) shape. Both longs are plain, so
	 * swapping id and customerID compiles without warning.
	 */
	public void updateCostCenterGroupInvoiceAddressForCustomer(Transaction trans, long id, long customerID) throws ServerArchipelException;

	public void updateCostCenterInvoiceAddressForCustomer(Transaction trans, long id, long customerID) throws ServerArchipelException;

	public ArrayList getAllCostCentersPerCustomer(Transaction trans, long customerID) throws ServerArchipelException;
}
