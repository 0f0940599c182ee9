/*
 * Declares storage for BackOrderWOL records: deletion, lookup and quantity update, plus a
 * replenishment quantity query, all inside the caller's Transaction.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderWOL;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of back order wol.
 */
public interface IPDBackOrderWOL extends IPersistenceDelegate<BackOrderWOL> {

	void deleteBackOrderWOLForWOL(Transaction trans, long wolID) throws ServerArchipelException;

	int getBOWOLReplenishmentQTY(Transaction trans, long stockReservationPerGradeID, long stockRoomID) throws ServerArchipelException;

	/**
	 * Keyed by the work order line ID, not by the BackOrderWOL's own ID.
	 */
	BackOrderWOL getBackOrderWOL(Transaction trans, long workOrderLineID) throws ServerArchipelException;

	/**
	 * Takes the record ID and the new int quantity directly, so the caller need not load the
	 * object first.
	 */
	void updateBOWOLQuantity(Transaction trans, long backOrderWOLID, int quantity) throws ServerArchipelException;
}
