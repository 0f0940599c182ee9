/*
 * Declares reads of WorkOrderLineEmblemReservation for one work order line emblem: the reservation
 * list and the reserved quantity.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.WorkOrderLineEmblemReservation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of work order line emblem reservation.
 */
public interface IPDWorkOrderLineEmblemReservation extends IPersistenceDelegate<WorkOrderLineEmblemReservation> {

	ArrayList getCollectionForEmblemReservation(Transaction trans, long workOrderLineEmblem_ID) throws ServerArchipelException;

	/**
	 * Returns an int quantity for the emblem id, keyed like getCollectionForEmblemReservation.
	 */
	int getQuantityReserved(Transaction _currentTrans, long emblID) throws ServerArchipelException;
}
