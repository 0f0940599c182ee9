/*
 * Declares the persistence calls for work order line reservations beyond the generic delegate:
 * existence checks by criteria or by alternative size, quantity totals per reservation row or per
 * line, the next free sequence number, a checked load and a removal by composite key. Every call
 * runs in the Transaction the caller passes.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import java.sql.SQLException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of work order line reservation.
 */
public interface IPDWorkOrderLineReservation extends IPersistenceDelegate<WorkOrderLineReservation> {

	boolean existsWorkOrderlineReservation(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	boolean existsWorkOrderlineReservationForAlternativeSize(Transaction trans, long sizeDefID, long productID, int stockType, long workOrderLineID) throws ServerArchipelException;

	/**
	 * The result is a short, so sequence numbers for one line stay within the short range.
	 */
	short getLastFreeSequence(Transaction _currentTrans, long workOrderLineID) throws ServerArchipelException;

	/**
	 * Totals for a reservation row come back as long, while the per-line total below is an int.
	 */
	long getQtyReservedForSRPG(Transaction trans, long stockReservationPerGradeID, SelectionCriteria sc) throws ServerArchipelException;

	int getQuantityReservedPerWOL(Transaction trans, long workOrderLineID) throws ServerArchipelException;

	void loadInfoWithCheck(Transaction _currentTrans, WorkOrderLineReservation wolr) throws ServerArchipelException, SQLException;

	/**
	 * Removes by line, stock type, reservation row and sequence rather than by a loaded object.
	 */
	void remove(Transaction trans, long workOrderLineID, int stockType, long stockReservationPerGradeID, long sequenceNumber) throws ServerArchipelException;
}
