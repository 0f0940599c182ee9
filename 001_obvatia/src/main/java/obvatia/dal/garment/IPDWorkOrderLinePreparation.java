/*
 * Declares the persistence calls for work order line preparations on top of the generic delegate.
 * There is an existence check by work order line and stock receipt history row, a
 * prepared-quantity total, and an in-place quantity update, all run in the caller's Transaction.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLinePreparation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of work order line preparation.
 */
public interface IPDWorkOrderLinePreparation extends IPersistenceDelegate<WorkOrderLinePreparation> {

	boolean existsWorkOrderLinePreparation(Transaction trans, long workOrderLineID, long receiveInStockHistoryID) throws ServerArchipelException;

	int getQuantityPrepared(Transaction trans, boolean filled, long receiveInStockHistoryID) throws ServerArchipelException;

	void updateQtyPrepared(Transaction trans, long workOrderLineID, long receiveInStockHistoryID, int quantity, boolean add, boolean updateAlsoQtyFilled) throws ServerArchipelException;
}
