/*
 * Declares storage for PickListLine records: allowed locations and picked or mounting quantities
 * as untyped lists, and single line lookups by reservation and stock type with an optional lock.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.PickListLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of pick list line.
 */
public interface IPDPickListLine extends IPersistenceDelegate<PickListLine> {

	ArrayList getCollectionForAllowedLocations(Transaction trans, long stockReservationPerGradeID, int stockType) throws ServerArchipelException;

	ArrayList getPickedQuantitiesForStockDelivery(Transaction trans, long workOrderLineID, long qualityGradeID) throws ServerArchipelException;

	ArrayList getQuantitiesForMountingOrder(Transaction trans, long pickListID) throws ServerArchipelException;

	/**
	 * The lock flag is passed through, so a caller that will update the line inside the same
	 * Transaction can ask for it to be locked.
	 */
	PickListLine getUnique(Transaction trans, long pickListID, long stockReservationPerGradeID, int stockType, boolean lock) throws ServerArchipelException;

	/** The line of the pick list that asks for the unique item (its product, size and grade, the stock type given) and is not picked completely; null when none. */
	PickListLine getRequestedPickListLineForUniqueItem(Transaction trans, long pickListID, long uniqueItemID, int stockType, boolean lock) throws ServerArchipelException;
}
