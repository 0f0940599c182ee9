/*
 * Declares prepared emblem quantities, keyed by receive-in-stock history: an existence check, a
 * read and an update.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLineEmblemPrep;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of work order line emblem prep.
 */
public interface IPDWorkOrderLineEmblemPrep extends IPersistenceDelegate<WorkOrderLineEmblemPrep> {

	boolean existsWorkOrderLineEmblemPrep(Transaction trans, long workOrderLineEmblemID, long receiveInStockHistoryID) throws ServerArchipelException;

	/**
	 * Keyed by the history id alone, unlike the pair-keyed existence check and update.
	 */
	int getQuantityPrepared(Transaction trans, long receiveInStockHistoryID) throws ServerArchipelException;

	/**
	 * Takes the same emblem and history id pair as existsWorkOrderLineEmblemPrep, plus an int
	 * quantity and an add flag.
	 */
	void updateQtyPrepared(Transaction trans, long workOrderLineEmblemID, long receiveInStockHistoryID, int quantity, boolean add) throws ServerArchipelException;
}
