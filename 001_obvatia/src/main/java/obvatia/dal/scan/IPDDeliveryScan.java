/*
 * Declares the persistence operations for delivery scan records as an IPersistenceDelegate over
 * DeliveryScan, adding many queries, counts and bulk updates to the inherited ones. Every method
 * takes a Transaction as its first argument, so the caller chooses the transaction in which reads
 * and writes run. The interface itself holds no state. The operations are keyed mainly by unique
 * item, packing note, route control, delivery note, stop and outscan sort batch: queries return
 * lists, counts or flags, and the void methods set, move, restore or delete the matching scans.
 * Every method reports failure through ServerArchipelException.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * The type argument DeliveryScan fixes the entity type for the inherited delegate methods. Many
 * methods declared here instead return a raw ArrayList, whose element type the compiler does not
 * check, so callers must know what the list holds.
 */
public interface IPDDeliveryScan extends IPersistenceDelegate<DeliveryScan>{

	/**
	 * This is the first of three setDeliveryScansToProcess overloads. It selects by six long ids.
	 * A later overload takes the same six ids plus a return Date, and another takes only business
	 * unit, packing note and work order line. All six longs share one type, so a swapped argument
	 * still compiles.
	 */
	void setDeliveryScansToProcess(Transaction transaction, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long deliveryNoteId, long plantDepartmentID) throws ServerArchipelException;
	/**
	 * tableType is a plain int code, and the filtering is passed in as a SelectionCriteria rather
	 * than as separate ids.
	 */
	ArrayList getAllNotProcessedDeliveryScans(Transaction transaction, int tableType, SelectionCriteria conditions) throws ServerArchipelException;
	
	/**
	 * These three overloads share the same nineteen parameters after the transaction. The second
	 * appends a SelectionCriteria, and the third appends both a SelectionCriteria and a fromOSB
	 * flag. Runs of adjacent long, boolean and int parameters mean the compiler cannot catch
	 * swapped arguments, so callers must keep the exact order.
	 */
	ArrayList getDeliveryScansForDeliveryNote(Transaction transaction, long processingBusinessUnitID, long customerId, long departmentID, long distributionPointID, long routeControlID, long processingPlantDepartmentID, boolean calledFromScansAndCountsDialog, boolean copyZonesFromUniqueItem, boolean calledFromOutscanDialog, long deliveryPointID, boolean soilAndClean, Date deliveryDate, long internalBusinessUnitId, long internalPlantDepartmentId, int plantDepartmentSelection, int deliveryDateSelectionMode, ArrayList<Long> deliveryPoints, boolean useRouteDateOnly, long garmentBatchID) throws ServerArchipelException;
	ArrayList getDeliveryScansForDeliveryNote(Transaction transaction, long processingBusinessUnitID, long customerId, long departmentID, long distributionPointID, long routeControlID, long processingPlantDepartmentID, boolean calledFromScansAndCountsDialog, boolean copyZonesFromUniqueItem, boolean calledFromOutscanDialog, long deliveryPointID, boolean soilAndClean, Date deliveryDate, long internalBusinessUnitId, long internalPlantDepartmentId, int plantDepartmentSelection, int deliveryDateSelectionMode, ArrayList<Long> deliveryPoints, boolean useRouteDateOnly, long garmentBatchID, SelectionCriteria deliveryScanSc) throws ServerArchipelException;
	/**
	 * The list of delivery point ids keeps the same position as in the other two overloads, though
	 * here it is named deliveryPointIDsClause.
	 */
	ArrayList getDeliveryScansForDeliveryNote(Transaction transaction, long processingBusinessUnitID, long customerId, long departmentID, long distributionPointID, long routeControlID, long processingPlantDepartmentID, boolean calledFromScansAndCountsDialog, boolean copyZonesFromUniqueItem, boolean calledFromOutscanDialog, long deliveryPointID, boolean soilAndClean, Date deliveryDate, long internalBusinessUnitId, long internalPlantDepartmentId, int plantDepartmentSelection, int deliveryDateSelectionMode, ArrayList<Long> deliveryPointIDsClause, boolean useRouteDateOnly, long garmentBatchID, SelectionCriteria selectionCriteria, boolean fromOSB) throws ServerArchipelException;

	/**
	 * This is the first of three deleteAllDeliveryScansConectedToUniqueItem overloads: one by
	 * unique item alone, one narrowed by a packing note id, and a later one that adds the
	 * exceptOutscanNoDelivery8 flag.
	 */
	void deleteAllDeliveryScansConectedToUniqueItem(Transaction transaction, long uniqueitemID) throws ServerArchipelException;
	void deleteAllDeliveryScansConectedToUniqueItem(Transaction transaction, long uniqueitemID, long packingNoteID) throws ServerArchipelException;
	ArrayList getDeliveryScansStatusNotAssigned(Transaction transaction, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID) throws ServerArchipelException;
	/**
	 * The declared result is the general PersistentObject rather than DeliveryScan, so the
	 * signature does not name the concrete class returned for the wearer and order.
	 */
	PersistentObject getDeliveryScanInfoForDispatchCards(Transaction transaction, long wearerId, long orderId) throws ServerArchipelException;

	/**
	 * Both counts here are keyed only by a packing note id and come back as int.
	 */
	int getNoOfGarmentsInLocker(Transaction transaction, long packingnoteID) throws ServerArchipelException;
	int getNoOfLockers(Transaction transaction, long packingnoteID) throws ServerArchipelException;

	/**
	 * This one takes a unique item id alongside the packing note, whereas removeAllForPackingNote
	 * takes the packing note alone.
	 */
	void restoreAllForCancelPackingNote(Transaction transaction, long packingNoteID, long uniqueItemID) throws ServerArchipelException;
	void removeAllForPackingNote(Transaction transaction, long packingNoteId) throws ServerArchipelException;
	/**
	 * The product is identified by productID, sizeDefID and finMethID together;
	 * existsDeliveryScanforProduct uses the same triple. The deliveryScans argument is a raw list
	 * supplied by the caller.
	 */
	int getRealDeliveredQty(Transaction transaction, long wEmplID, long customerId, long productID, long sizeDefID, long finMethID, boolean checkForChargeWashing, ArrayList deliveryScans) throws ServerArchipelException;

	ArrayList getOutstandingRecords(Transaction transaction, long customerID, long buID) throws ServerArchipelException;
	

	/**
	 * Matches the unique item's scans without packing note on the day of scanTime (today when
	 * null); treatmentNo 0 deletes them, a positive value marks them with it.
	 */
	void deleteOrUpdateDeliveryScansFromOutscanSortBatch(Transaction transaction, long uniqueitemID, Timestamp scanTime, int treatmentNo) throws ServerArchipelException;

	/**
	 * This takes the whole Customer object and a raw list of delivery notes, instead of ids,
	 * together with a plant language id.
	 */
	ArrayList getDeliveryScansPerWearerToInvoice(Transaction transaction, ArrayList deliveryNotes, long plantLanguageID, Customer customer) throws ServerArchipelException;

	/**
	 * firstRecord is a caller-chosen flag passed alongside the business unit and work order ids.
	 */
	ArrayList getDeliveryScansForWorkOrder(Transaction transaction, long businessUnitID, long workOrderID, boolean firstRecord) throws ServerArchipelException;
	
	/**
	 * This is the second setDeliveryScansToProcess overload, selecting by packing note and work
	 * order line instead of distribution and delivery points.
	 */
	void setDeliveryScansToProcess(Transaction transaction, long businessUnitID, long packingNoteID, long workOrderLineID) throws ServerArchipelException;
	
	ArrayList getOutstandingRecordsForRouteControl(Transaction transaction, long rcID) throws ServerArchipelException;
	void updateRouteControlOnly(Transaction transaction, DeliveryScan deliveryScan) throws ServerArchipelException;

	void cleanUpDeliveryScans(Transaction transaction, PlantProcess plantprocess, int cleanUpdeliveryScans) throws ServerArchipelException;

	ArrayList getAllDeliveryScansForRestoreORPacks(Transaction transaction, long packingNoteID, int poolItem) throws ServerArchipelException;

	/**
	 * This is the counterpart of deleteOrUpdateDeliveryScansFromOutscanSortBatch. It takes the
	 * full UniqueItem rather than its id and a scan time.
	 */
	void createOrUpdateDeliveryScansFromOutscanSortBatch(Transaction transaction, UniqueItem uniqueItem) throws ServerArchipelException;

	long getDeliveryScanCountForNoDeliveryReason(Transaction transaction, long uniqueItemID, long plantDepartmentID) throws ServerArchipelException;

	/**
	 * There are two overloads. This one takes a single stop id and the new route control id; the
	 * other takes a raw list of stops and a route id.
	 */
	void updateDeliveryScansForCancelOrMoveStop(Transaction transaction, long stopID, long newRouteControlId) throws ServerArchipelException;
	void updateDeliveryScansForCancelOrMoveStop(Transaction transaction, ArrayList stopList, long routeId) throws ServerArchipelException;

	/**
	 * Unlike most update methods here, this one returns an int. It takes both the old unique item
	 * and the delivery scan being moved.
	 */
	int updateDeliveryScansForRejectedOutscanSortBatch(Transaction transaction,	UniqueItem oldUniqueItem, DeliveryScan movedDeliveryScan) throws ServerArchipelException;
	
	/**
	 * Carries six long ids and a date; the order of the long arguments must match the
	 * implementation exactly since the compiler cannot catch swaps.
	 */
	void setDeliveryScansToProcess(Transaction transaction, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long deliveryNoteId, long plantDepartmentID, Date returnDate) throws ServerArchipelException; 

	/**
	 * Like the outscan sort batch variant, this takes a treatmentNo. Here it is paired with the
	 * unique item's business unit id instead of a scan time.
	 */
	void deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(Transaction transaction, long uniqueItemId, int treatmentNo, long uniqueItemBUID) throws ServerArchipelException;

	/**
	 * chargeWashingUpdate is a flag passed with the raw list of scans and the target packing note
	 * id.
	 */
	void updatePNDeliveryScans(Transaction transaction,	ArrayList deliveryScans, long packingNoteId, boolean chargeWashingUpdate) throws ServerArchipelException; 

	/**
	 * Builds and returns a DeliveryScan from a UniqueItem within the caller's transaction.
	 */
	DeliveryScan makeDeliveryScan(Transaction transaction, UniqueItem newUniqueItem) throws ServerArchipelException;

	Date getDeliveryDateForDeliveryNoteOnDeliveryScans(Transaction transaction, long uniqueitemID, long uniqueItemBUID) throws ServerArchipelException;
	void removeDeliveryScanNoPackingNote(Transaction transaction, long uniqueitemID) throws ServerArchipelException;
	
	void deleteDeliveryscanDuplicates(Transaction transaction, long pnID, long uniqueItemID) throws ServerArchipelException;

	boolean existsDeliveryScanforProduct(Transaction transaction, long productID, long sizeDefID, long finMethID, long packingNoteId) throws ServerArchipelException;
	ArrayList getCollectionForGDTransSendToGD(Transaction transaction, SelectionCriteria selectionCriteria) throws ServerArchipelException;
	/**
	 * The lookup combines a String workstation code, a business unit id and a date.
	 */
	DeliveryScan getOldestDSnotOnDN(Transaction transaction,  String workstationCode,  long buID, Date dsDate) throws ServerArchipelException;
	void updateDS_Outscannodelivery(Transaction transaction, long uniqueItemId, long orderId, Timestamp deliveryDate, int deliveryNoteId) throws ServerArchipelException;
	/**
	 * The unique item is given here by its barcode string rather than by an id.
	 */
	boolean existsDeliveryScanForPackingNoteAndUniqueItem(Transaction transaction, long packingNoteId, String uniqueBarcode) throws ServerArchipelException;
	boolean existsDeliveryScanForFreeCleanChange(Transaction transaction, long uniqueItemID, Timestamp deliveryScanDate) throws ServerArchipelException;
	/**
	 * This is the third deleteAllDeliveryScansConectedToUniqueItem overload, adding the
	 * exceptOutscanNoDelivery8 flag to the unique item and packing note ids.
	 */
	void deleteAllDeliveryScansConectedToUniqueItem(Transaction transaction, long uniqueitemID, long packingNoteID, boolean exceptOutscanNoDelivery8)
			throws ServerArchipelException;
	boolean isFromStock(Transaction transaction, long tuniqueItemId) throws ServerArchipelException; 
	/**
	 * Takes a typed ArrayList<DeliveryScan>. Unlike IPDScan.batchInsertScans, it has no web
	 * service transaction id argument.
	 */
	void batchInsertDeliveryScans(Transaction t, ArrayList<DeliveryScan> batchDeliveryScans) throws ServerArchipelException;
	boolean existsWearerEmploymentForDeliveryScan(Transaction t, long uniqueItemID, long packingNoteID) throws ServerArchipelException;
	void deleteAllDeliveryScansForCancelPackingNote(Transaction transaction, long packingNoteId) throws ServerArchipelException;
	ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(Transaction t, long scanBatchId, long distributionPointId) throws ServerArchipelException;
	
}
