/*
 * Declares storage for BackOrderRequisitionWOL records: one bulk creation call and one existence
 * check, both bound to the caller's Transaction.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderRequisitionWOL;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of back order requisition wol.
 */
public interface IPDBackOrderRequisitionWOL extends IPersistenceDelegate<BackOrderRequisitionWOL> {

	/**
	 * backOrderExecutionIDs is a single String, not a list, so the caller must format the IDs the
	 * way the implementation reads them.
	 */
	void createBackOrderRequisitionWOLForPReqExecutionList(Transaction trans, long newPurchaseRequisitionID, String backOrderExecutionIDs) throws ServerArchipelException;

	boolean existsBackOrderRequisitionWOLForWorkOrderLine(Transaction trans, long workorderLineID) throws ServerArchipelException;
}
