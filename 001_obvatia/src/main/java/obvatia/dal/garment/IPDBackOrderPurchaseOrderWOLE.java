/*
 * Declares storage for BackOrderPurchaseOrderWOLE records with two existence checks, both keyed on
 * a work order line emblem ID and run within the caller's Transaction.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderPurchaseOrderWOLE;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of back order purchase order wole.
 */
public interface IPDBackOrderPurchaseOrderWOLE extends IPersistenceDelegate<BackOrderPurchaseOrderWOLE> {

	boolean existsBackOrderPurchaseOrderWOLEForWOLE(Transaction trans, long workorderLineEmblemID) throws ServerArchipelException;

	/**
	 * Takes the same single ID as the check above, so any purchase order filtering happens in the
	 * implementation.
	 */
	boolean existsBackOrderPurchaseOrderWOLEForWOLEForNotApprovedPO(Transaction trans, long workorderLineEmblemID) throws ServerArchipelException;
}
