/*
 * Extends the generic PurchaseOrderApproval delegate with two queries. One lists approvals chosen
 * by SelectionCriteria; the other returns an employee's EmployeeFunctionAuth for one int order
 * type. Both run inside the caller's Transaction.
 */
package obvatia.dal.garment;

import obvatia.bl.plant.EmployeeFunctionAuth;
import java.util.List;
import obvatia.bl.garment.PurchaseOrderApproval;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of purchase order approval.
 */
public interface IPDPurchaseOrderApproval extends IPersistenceDelegate<PurchaseOrderApproval> {

	List getPurchaseOrderApprovalCollectionForPO(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	EmployeeFunctionAuth getAuthPerEmplOrderType(Transaction trans, long employeeID, int orderType) throws ServerArchipelException;
}
