/*
 * Declares storage for BackOrderAllocationWOL records: the inherited IPersistenceDelegate
 * operations plus lookups that all run inside the caller's Transaction and report failure as
 * ServerArchipelException.
 */
package obvatia.dal.garment;

import java.util.List;
import java.util.ArrayList;
import obvatia.bl.garment.BackOrderAllocationWOL;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of back order allocation wol.
 */
public interface IPDBackOrderAllocationWOL extends IPersistenceDelegate<BackOrderAllocationWOL> {

	/**
	 * Returns an untyped ArrayList, so callers must cast its elements to whatever the
	 * implementation puts in.
	 */
	ArrayList getAllocatedQuantityForWOL(Transaction trans, long workOrderLineID, boolean nonUnique) throws ServerArchipelException;

	ArrayList getBOAllocationWOLForSDOrder(Transaction trans, long workOrderID) throws ServerArchipelException;

	/**
	 * The sequence is looked up per backOrderExecutionID, not per work order line.
	 */
	int getNextBOAllocationSequence(Transaction trans, long backOrderExecutionID) throws ServerArchipelException;

	int getQtyAllocatedForBackOrderWOL(Transaction _currentTrans, long srgID, int stockType) throws ServerArchipelException;
}
