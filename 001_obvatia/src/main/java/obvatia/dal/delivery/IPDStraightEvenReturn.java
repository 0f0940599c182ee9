/*
 * Declares the data access contract for StraightEvenReturn records. It covers existence checks,
 * collections of deliveries and pick-ups, and updates named for cancelled, deleted, moved or
 * undeliverable stops and packing notes. All methods but mixArrayListsSC run within the caller's
 * Transaction, and every failure surfaces as ServerArchipelException. Most collection results are
 * raw ArrayLists whose element type the signatures leave open.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.plant.PlantDepartment;

/**
 * Persistence delegate for StraightEvenReturn.
 */
public interface IPDStraightEvenReturn extends IPersistenceDelegate<StraightEvenReturn> {

	boolean checkForOutstandingRecords(Transaction trans, long iD) throws ServerArchipelException;

	/**
	 * Filters by a pick-up date range and a status code. Customer, department and distribution
	 * point ranges are each passed as a separate minimum and maximum number.
	 */
	ArrayList cleanUpPickUpQuantities(Transaction trans, Date fromPickUpDate, Date toPickUpDate, long minCustomerNo, long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, String statusCode) throws ServerArchipelException;

	boolean existsOutstandingStraightEvenReturns(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Three overloads share this name and differ only in how many keys they take: one customer
	 * key, two keys, or six. Only the first form names its key.
	 */
	boolean existsOutstandingStraightEvenReturns(Transaction trans, long id, long id2) throws ServerArchipelException;

	boolean existsOutstandingStraightEvenReturns(Transaction trans, long id, long id2, long id3, long id4, long id5, long id6) throws ServerArchipelException;

	boolean existsRecordsInYearlyStop(Transaction trans, long customerID, Date drivingDate, DeliveryPoint deliveryPoint) throws ServerArchipelException;

	boolean existsStraightEvenReturnsForRouteControl(Transaction trans, long id) throws ServerArchipelException;

	ArrayList getAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, long stop_id, long distributionPoint_id, boolean allowReasonCodeOnStop, boolean checkOnPLPCEndDate) throws ServerArchipelException;

	ArrayList getAllDeliveriesAndPickUpsForRAImport(Transaction trans, long customerID, long stopID, long productID, long sizeDefinitionID, long finishingMethodID, Date invoiceDate, int pickUpQty) throws ServerArchipelException;

	long getQtyToPick(Transaction trans, long custID, long stopID, long productID, long sizeDefID, long finMethodID, Date invoiceDate) throws ServerArchipelException;

	Stop getStopMinInfo(Transaction trans, long stopID) throws ServerArchipelException;

	/**
	 * Returns a long built from the given record, not the record itself.
	 */
	long getUnique(Transaction trans, StraightEvenReturn straightEvenReturn) throws ServerArchipelException;

	/**
	 * The only method here without a Transaction: it takes two lists and returns a raw list.
	 */
	ArrayList mixArrayListsSC(ArrayList lines, ArrayList soilCounts) throws ServerArchipelException;

	void updateAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, ArrayList aStraightEvenReturn) throws ServerArchipelException;

	void updateAllPNLs(Transaction trans, ArrayList recordsNoDS) throws ServerArchipelException;

	void updateRecordsForCancelPackingNote(Transaction trans, long iD) throws ServerArchipelException;

	void updateRecordsForCancelStop(Transaction trans, long stopID) throws ServerArchipelException;

	/**
	 * Overload of updateRecordsForCancelStop that takes a list of stops instead of a single stop
	 * key.
	 */
	void updateRecordsForCancelStop(Transaction trans, ArrayList stops) throws ServerArchipelException;

	void updateRecordsForDeletedPackingNote(Transaction trans, long iD) throws ServerArchipelException;

	void updateRecordsForDeletedStop(Transaction trans, long id) throws ServerArchipelException;

	void updateRecordsForMoveStop(Transaction trans, long stopID, long iD) throws ServerArchipelException;

	void updateStatus(Transaction trans, String str, long iD, long srStatusProcessedID) throws ServerArchipelException;

	void updateStraightEvenReturnForUndeliverableStop(Transaction trans, long iD) throws ServerArchipelException;

	/**
	 * Takes seven positional keys and a date; the signature names none of the keys.
	 */
	void updateOutstandingStraightEvenReturns(Transaction trans, long id, long id2, long id3, long id4, long id5, long id6, long id7, Date date) throws ServerArchipelException;

	/**
	 * These two update methods hand back an object: a Stop here, and a PlantDepartment in the
	 * per-department form. The per-department form also takes an untyped Object and a range of
	 * packing department codes.
	 */
	Stop updateRecordsForStop(Transaction trans, long id, Date drivingDate, long iD, DeliveryPoint deliveryPoint, long id2) throws ServerArchipelException;

	PlantDepartment updateRecordsForStopPerPlantDepartment(Transaction trans, long id, Date drivingDate, long iD, Object object, long id2, String minPackingDepartmentCode, String maxPackingDepartmentCode) throws ServerArchipelException;
}
