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

	int getQuantityPrepared(Transaction trans, boolean boolean1, long receiveInStockHistoryID) throws ServerArchipelException;

	void updateQtyPrepared(Transaction trans, long workOrderLineID, long receiveInStockHistoryID, int qtyForCurrentRISH, boolean boolean4, boolean updateAlsoQtyFilled) throws ServerArchipelException;
}
