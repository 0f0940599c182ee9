/*
 * Declares storage for back order requisition WOLE records, typed only as PersistentObject, with
 * the same bulk creation and existence calls as the WOL counterpart.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of back order requisition wole.
 */
public interface IPDBackOrderRequisitionWOLE extends IPersistenceDelegate<PersistentObject> {

	/**
	 * As in the WOL variant, the execution IDs arrive packed into one String.
	 */
	void createBackOrderRequisitionWOLEForPReqExecutionList(Transaction trans, long newPurchaseRequisitionID, String backOrderExecutionIDs) throws ServerArchipelException;

	boolean existsBackOrderRequisitionWOLEForWOLE(Transaction trans, long workorderLineEmblemID) throws ServerArchipelException;
}
