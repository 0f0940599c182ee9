package obvatia.dal.garment;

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

	void getNextBOAllocationSequence(Transaction trans, long boeWOLEID) throws ServerArchipelException;

	void getQtyAllocatedForBackOrderWOLE(Transaction _currentTrans, long srgID, int int2) throws ServerArchipelException;
}
