/*
 * Declares storage for PickList records: filtered collections, pool-based generation of an
 * optimized list, completion checks, lookups for printing, scanning and PDA assignment, and status
 * updates after assignment, cancel and issue. Every call runs inside the caller's Transaction and
 * fails with ServerArchipelException.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.PickList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of pick list.
 */
public interface IPDPickList extends IPersistenceDelegate<PickList> {

	/**
	 * dynamicGetCollection, getCollectionForCombo and getCollectionForSearchField all take a
	 * SelectionCriteria, but only the last returns a typed list.
	 */
	ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Generation needs business unit, stockroom, area code and mobile device together and returns
	 * a single PickList.
	 */
	PickList generateUniqueOptimizedPickListFromPool(Transaction trans, long businessunitId, long stockroomId, String areaCode, long mobileDeviceId) throws ServerArchipelException;

	int getAllPickListOrdersProcessed(Transaction trans, ArrayList originList, ArrayList stockRoomList) throws ServerArchipelException;

	/**
	 * Overloaded below with a forPDA flag; both forms answer per stockroom with a boolean.
	 */
	boolean getAllPickListsProcessed(Transaction trans, long stockroomId) throws ServerArchipelException;

	boolean getAllPickListsProcessed(Transaction trans, long stockroomId, boolean forPDA) throws ServerArchipelException;

	ArrayList getAllPickListsToPrintForRouteStatusControls(Transaction trans, ArrayList routeControlIds) throws ServerArchipelException;

	int getAlreadyAllocatedQty(Transaction trans, long stockReservationPerGradeID, int stockType) throws ServerArchipelException;

	ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getCollectionFromVCreatePickList(Transaction trans, ArrayList workOrders) throws ServerArchipelException;

	PickList getPickListForPickingScan(Transaction trans, long pickListID, boolean idAsParameter) throws ServerArchipelException;

	ArrayList getPickListInfoForAssignPDA(Transaction trans, long pickListID) throws ServerArchipelException;

	ArrayList getPickListLinesItemsActiveStock(Transaction trans, long pickListID) throws ServerArchipelException;

	/**
	 * Here areaCode is a boolean flag, not a code String as in the generation call.
	 */
	ArrayList getPickListLinesItemsFromStock(Transaction trans, long pickListID, boolean areaCode) throws ServerArchipelException;

	ArrayList getPickListsForMoveStops(Transaction trans, long routeControlId) throws ServerArchipelException;

	long getWONumberForPL(Transaction trans, long pickListId) throws ServerArchipelException;

	/**
	 * release and updateTimestamp are independent flags passed along with the whole PickList
	 * object.
	 */
	void updateInProcessAtWorkstation(Transaction trans, PickList pickList, boolean release, boolean updateTimestamp) throws ServerArchipelException;

	void updatePickListAfterAssignToPDA(Transaction trans, long pickListID, long mobileDeviceID) throws ServerArchipelException;

	void updatePickListAfterCancel(Transaction trans, long pickListID) throws ServerArchipelException;

	void updatePickListStatusAfterIssue(Transaction trans, long pickListId) throws ServerArchipelException;

	ArrayList<PickList> getCollectionForSearchField(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns an int rather than a boolean, so callers must read the value as the implementation
	 * defines it.
	 */
	int isPickListCompletelyConfirmed(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Returns the numbers as one String per work order, not as a list.
	 */
	String getActivePickListNumbers(Transaction trans, long workOrderID) throws ServerArchipelException;
}
