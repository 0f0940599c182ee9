/*
 * Declares persistence for ContractPurchaseOrder objects, adding a boolean check for one
 * contractPurchaseOrderID, a filtered collection query and an invoiced-amount update.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDContractPurchaseOrder extends IPersistenceDelegate<ContractPurchaseOrder>
{
	// generated members
	public boolean existDifferentDefBUForCustLinkedToPO(Transaction trans, long contractPurchaseOrderID) throws ServerArchipelException;

	/**
	 * Combines SelectionCriteria with a showOnlyActive flag and returns a raw ArrayList, so
	 * callers cast the elements.
	 */
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean showOnlyActive) throws ServerArchipelException;

	public void updateInvoicedAmount(Transaction trans, long id, double amount) throws ServerArchipelException;
}
