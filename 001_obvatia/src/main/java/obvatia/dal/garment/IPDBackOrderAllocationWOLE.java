/*
 * Declares storage for BackOrderAllocationWOLE records with the same kind of work order and
 * sequence lookups as the WOL variant; every call uses the caller's Transaction and throws
 * ServerArchipelException on failure.
 */
package obvatia.dal.garment;

import java.util.List;
import java.util.ArrayList;
import obvatia.bl.garment.BackOrderAllocationWOLE;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of back order allocation wole.
 */
public interface IPDBackOrderAllocationWOLE extends IPersistenceDelegate<BackOrderAllocationWOLE> {

	ArrayList getBOAllocationWOLEForSDOrder(Transaction trans, long workOrderID) throws ServerArchipelException;

	int getNextBOAllocationSequence(Transaction trans, long backOrderExecutionID) throws ServerArchipelException;

	/**
	 * The stock type is an int code passed through unchanged, and the quantity comes back as a
	 * plain int.
	 */
	int getQtyAllocatedForBackOrderWOLE(Transaction _currentTrans, long srgID, int stockType) throws ServerArchipelException;
}
