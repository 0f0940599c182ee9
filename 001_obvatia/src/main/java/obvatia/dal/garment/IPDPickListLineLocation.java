/*
 * Declares persistence for PickListLineLocation. It adds three queries to the generic delegate:
 * lines for confirming picked items, a non-uniqueness check for a pick list, and one line location
 * found by pick list line and stock room location.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of pick list line location.
 */
public interface IPDPickListLineLocation extends IPersistenceDelegate<PickListLineLocation> {

	/**
	 * Returns a raw ArrayList, so callers cast the elements themselves; allLines is a flag on the
	 * selection.
	 */
	ArrayList getCollectionForConfirmPickedItems(Transaction trans, long pickListId, boolean allLines) throws ServerArchipelException;

	boolean isPickListNonUnique(Transaction trans, long pickListID) throws ServerArchipelException;

	PickListLineLocation getUnique(Transaction trans, long pickListLineID, long stockRoomLocationID, boolean lock) throws ServerArchipelException;
}
