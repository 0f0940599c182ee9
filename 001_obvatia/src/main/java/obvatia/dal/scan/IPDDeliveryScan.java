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
 * Persistence contract for delivery scans; every call runs inside the caller's Transaction, and
 * data failures surface as ServerArchipelException.
 */
public interface IPDDeliveryScan extends IPersistenceDelegate<DeliveryScan>{

	/**
	 * Overloads of setDeliveryScansToProcess differ only by parameter list, so a caller passing
	 * six longs in the wrong order still compiles and hits the wrong filters.
	 */
	void setDeliveryScansToProcess(Transaction transaction, long plantId, long customerId, long wearerId, long returnId, long deliveryNoteId, long senderId) throws ServerArchipelException;
	ArrayList getAllNotProcessedDeliveryScans(Transaction transaction, int orderBy, SelectionCriteria selectionCriteria) throws ServerArchipelException;
	
	/**
	 * The three getDeliveryScansForDeliveryNote overloads share the same leading twenty
	 * parameters; the longer ones add selection criteria and then the replacement-day switch, so
	 * keep their order identical when changing any of them.
	 */
	ArrayList getDeliveryScansForDeliveryNote(Transaction transaction, long plantId, long customerId, long wearerId, long returnId, long deliveryNoteId, long senderId, boolean setGreenTag, boolean copyZonesFromUniqueItem, boolean sendNoRead, long linenTypeId, boolean isReturn, Date deliveryDate, long orderId, long deliveryPointId, int transactionType, int checkingStatus, ArrayList<Long> negativeZones, boolean isFree, long returnPoolId) throws ServerArchipelException;
	ArrayList getDeliveryScansForDeliveryNote(Transaction transaction, long plantId, long customerId, long wearerId, long returnId, long deliveryNoteId, long senderId, boolean setGreenTag, boolean copyZonesFromUniqueItem, boolean sendNoRead, long linenTypeId, boolean isReturn, Date deliveryDate, long orderId, long deliveryPointId, int transactionType, int checkingStatus, ArrayList<Long> negativeZones, boolean isFree, long returnPoolId, SelectionCriteria selectionCriteria) throws ServerArchipelException;
	ArrayList getDeliveryScansForDeliveryNote(Transaction transaction, long plantId, long customerId, long wearerId, long returnId, long deliveryNoteId, long senderId, boolean setGreenTag, boolean copyZonesFromUniqueItem, boolean sendNoRead, long linenTypeId, boolean isReturn, Date deliveryDate, long orderId, long deliveryPointId, int transactionType, int checkingStatus, ArrayList<Long> negativeZones, boolean isFree, long returnPoolId, SelectionCriteria selectionCriteria, boolean applyReplacementDays) throws ServerArchipelException;

	/**
	 * Overloads of this delete add a copy-to route and then an all-wearers switch; the shorter
	 * forms leave those choices to the implementation.
	 */
	void deleteAllDeliveryScansConectedToUniqueItem(Transaction transaction, long deliveryScanId) throws ServerArchipelException;
	void deleteAllDeliveryScansConectedToUniqueItem(Transaction transaction, long deliveryScanId, long copyToRouteId) throws ServerArchipelException;
	ArrayList getDeliveryScansStatusNotAssigned(Transaction transaction, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID) throws ServerArchipelException;
	PersistentObject getDeliveryScanInfoForDispatchCards(Transaction transaction, long wearerId, long orderId) throws ServerArchipelException;

	int getNoOfGarmentsInLocker(Transaction transaction, long orderId) throws ServerArchipelException;
	int getNoOfLockers(Transaction transaction, long orderId) throws ServerArchipelException;

	void restoreAllForCancelPackingNote(Transaction transaction, long wearerId, long customerId) throws ServerArchipelException;
	void removeAllForPackingNote(Transaction transaction, long packingNoteId) throws ServerArchipelException;
	/**
	 * The deliveryScans list is raw-typed, so element types are not checked at compile time.
	 */
	int getRealDeliveredQty(Transaction transaction, long wearerId, long customerId, long packingNoteId, long stockFinancialAccountingId, long linenTypeId, boolean isDeliveryModule, ArrayList deliveryScans) throws ServerArchipelException;

	ArrayList getOutstandingRecords(Transaction transaction, long customerID, long buID) throws ServerArchipelException;
	

	/**
	 * The Timestamp parameter is named checkingStatus although its type is a time value; pass a
	 * timestamp, not a status code.
	 */
	void deleteOrUpdateDeliveryScansFromOutscanSortBatch(Transaction transaction, long batchId, Timestamp checkingStatus, int treatmentNo) throws ServerArchipelException;

	ArrayList getDeliveryScansPerWearerToInvoice(Transaction transaction, ArrayList negativeZones, long deliveryNoteId, Customer customer) throws ServerArchipelException;

	ArrayList getDeliveryScansForWorkOrder(Transaction transaction, long plantId, long linenTypeId, boolean isReturn) throws ServerArchipelException;
	
	void setDeliveryScansToProcess(Transaction transaction, long wearerId, long customerId, long plantId) throws ServerArchipelException;
	
	ArrayList getOutstandingRecordsForRouteControl(Transaction transaction, long plantId) throws ServerArchipelException;
	void updateRouteControlOnly(Transaction transaction, DeliveryScan deliveryScan) throws ServerArchipelException;

	void cleanUpDeliveryScans(Transaction transaction, PlantProcess applicationProcess, int orderBy) throws ServerArchipelException;

	ArrayList getAllDeliveryScansForRestoreORPacks(Transaction transaction, long wearerId, int checkingStatus) throws ServerArchipelException;

	void createOrUpdateDeliveryScansFromOutscanSortBatch(Transaction transaction, UniqueItem uniqueItem) throws ServerArchipelException;

	long getDeliveryScanCountForNoDeliveryReason(Transaction transaction, long deliveryRouteId, long wearerId) throws ServerArchipelException;

	void updateDeliveryScansForCancelOrMoveStop(Transaction transaction, long userId, long stopId) throws ServerArchipelException;
	/**
	 * This overload takes a raw list of scans and a route id, unlike the sibling that takes a user
	 * and a stop id.
	 */
	void updateDeliveryScansForCancelOrMoveStop(Transaction transaction, ArrayList uPdeliveryScans, long routeId) throws ServerArchipelException;

	/**
	 * Returns an int result from the update, not a void like most update methods here.
	 */
	int updateDeliveryScansForRejectedOutscanSortBatch(Transaction transaction,	UniqueItem oldUniqueItem, DeliveryScan movedDeliveryScan) throws ServerArchipelException;
	
	/**
	 * Carries both wearerId and wearerId1; the order of the long arguments must match the
	 * implementation exactly since the compiler cannot catch swaps.
	 */
	void setDeliveryScansToProcess(Transaction transaction, long wearerId, long customerId, long wearerId1, long returnId, long deliveryNoteId, long senderId, Date returnDate) throws ServerArchipelException; 

	void deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(Transaction transaction, long uniqueItemId, int treatmentNo, long orderId) throws ServerArchipelException;

	void updatePNDeliveryScans(Transaction transaction,	ArrayList deliveryScans, long packingNoteId, boolean isReturn) throws ServerArchipelException; 

	DeliveryScan makeDeliveryScan(Transaction transaction, UniqueItem newUniqueItem) throws ServerArchipelException;

	Date getDeliveryDateForDeliveryNoteOnDeliveryScans(Transaction transaction, long trkId, long pointId) throws ServerArchipelException;
	void removeDeliveryScanNoPackingNote(Transaction transaction, long plantId) throws ServerArchipelException;
	
	void deleteDeliveryscanDuplicates(Transaction transaction, long customerId, long linenTypeId) throws ServerArchipelException;

	boolean existsDeliveryScanforProduct(Transaction transaction, long projectId, long batchId, long locationId, long packingNoteId) throws ServerArchipelException;
	ArrayList getCollectionForGDTransSendToGD(Transaction transaction, SelectionCriteria selectionCriteria) throws ServerArchipelException;
	DeliveryScan getOldestDSnotOnDN(Transaction transaction,  String uniqueBarcode,  long customerId, Date dsDate) throws ServerArchipelException;
	/**
	 * deliveryNoteId is an int here while other methods take note ids as long, so values beyond
	 * the int range cannot be passed.
	 */
	void updateDS_Outscannodelivery(Transaction transaction, long uniqueItemId, long orderId, Timestamp deliveryDate, int deliveryNoteId) throws ServerArchipelException;
	boolean existsDeliveryScanForPackingNoteAndUniqueItem(Transaction transaction, long packingNoteId, String uniqueBarcode) throws ServerArchipelException;
	boolean existsDeliveryScanForFreeCleanChange(Transaction transaction, long departmentId, Timestamp deliveryScanDate) throws ServerArchipelException;
	void deleteAllDeliveryScansConectedToUniqueItem(Transaction transaction, long deliveryScanId, long copyToRouteId, boolean allWearers)
			throws ServerArchipelException;
	boolean isFromStock(Transaction transaction, long tuniqueItemId) throws ServerArchipelException; 
	/**
	 * Inserts the given list in one batch within the transaction; the list is typed, unlike most
	 * collections in this interface.
	 */
	void batchInsertDeliveryScans(Transaction t, ArrayList<DeliveryScan> batchDeliveryScans) throws ServerArchipelException;
	boolean existsWearerEmploymentForDeliveryScan(Transaction t, long deliveryScanId, long wearerId) throws ServerArchipelException;
	void deleteAllDeliveryScansForCancelPackingNote(Transaction transaction, long packingNoteId) throws ServerArchipelException;
	ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(Transaction t, long scanBatchId, long distributionPointId) throws ServerArchipelException;
	
}
