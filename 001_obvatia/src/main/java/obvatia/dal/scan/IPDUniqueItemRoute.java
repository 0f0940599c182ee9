/*
 * Persistence contract for UniqueItemRoute. Its additions cover the inscan write as one
 * create-or-store call and the choice of delivery date route for clean and for soil goods. They
 * also include a loadInfo that takes a logNoDataFoundException switch, and bulk updates of unique
 * items when a stop is cancelled or moved.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDUniqueItemRoute extends IPersistenceDelegate<UniqueItemRoute>
{
	void createOrStoreInscan(Transaction trans, UniqueItemRoute uniqueItemRoute) throws ServerArchipelException;

	/**
	 * Both determineDeliveryDateRoute directions take plant, customer, delivery point and
	 * department IDs, the type of merchandise and a date. They also take the contract line and
	 * distribution point IDs plus a String log, and return a UniqueItemRoute. The longer forms add
	 * checkNonBusinessDays, and the long soil form takes java.util.Date where the other three take
	 * java.sql.Date.
	 */
	UniqueItemRoute determineDeliveryDateRouteClean(Transaction trans, long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise,
			Date date, long productListPerCustomerID, long distributionPointID, String log) throws ServerArchipelException;

	UniqueItemRoute determineDeliveryDateRouteClean(Transaction trans, long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise,
			Date date, long productListPerCustomerID, long distributionPointID, String log, boolean checkNonBusinessDays) throws ServerArchipelException;

	UniqueItemRoute determineDeliveryDateRouteSoil(Transaction trans, long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise,
			Date date, long productListPerCustomerID, long distributionPointID, String log) throws ServerArchipelException;

	UniqueItemRoute determineDeliveryDateRouteSoil(Transaction trans, long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise,
			java.util.Date date, long productListPerCustomerID, long distributionPointID, String log, boolean checkNonBusinessDays) throws ServerArchipelException;

	boolean existsUniqueItemRouteForUI(Transaction trans, long uniqueItemID) throws ServerArchipelException;

	void loadInfo(Transaction trans, UniqueItemRoute uir, boolean logNoDataFoundException) throws ServerArchipelException;

	/**
	 * The two cancel-or-move overloads differ only in taking one stop ID or a raw list of stops.
	 * Both take the move switch with the target route, new stop and driving date, and alsoPlanned.
	 */
	void updateUniqueItemsForCancelOrMoveStop(Transaction trans, long stopID, boolean move, long routeID, long newStopID, java.util.Date drivingDate,
			boolean alsoPlanned) throws ServerArchipelException;

	void updateUniqueItemsForCancelOrMoveStop(Transaction trans, ArrayList stops, boolean move, long routeID, long newStopID, java.util.Date drivingDate,
			boolean alsoPlanned) throws ServerArchipelException;

	/**
	 * The move-only form adds a packing note ID and has no alsoPlanned switch.
	 */
	void updateUniqueItemsForMoveStop(Transaction trans, long stopID, long packingNoteID, long routeID, long newStopID, java.util.Date drivingDate)
			throws ServerArchipelException;
}
