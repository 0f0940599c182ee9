/*
 * Extends the generic CleanCountDelivery delegate with sums, lookups and updates keyed by
 * distribution point, department, cleanroom batch, workstation, packing note and delivery date.
 * Each takes the caller's Transaction and fails with ServerArchipelException. Dates are
 * java.sql.Date. Results come as int sums, a long, typed Lists of CleanCountDelivery or
 * DTOCleanCountsForPackingNote, or raw ArrayLists.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCleanCountsForPackingNote;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CleanCountDelivery.
 */
public interface IPDCleanCountDelivery extends IPersistenceDelegate<CleanCountDelivery> {

	boolean existsCleanCountAndDeliveryNoteForDeliveryVar(Transaction trans, Date date, long distribution_id) throws ServerArchipelException;

	int getAllCleanCountSumForMakeDeliveryNote(Transaction trans, Date date, long department_id) throws ServerArchipelException;

	/**
	 * Same parameter list as getAllRecordsForCleanCountTable below. It takes a distribution point
	 * ID and a date, then processing and internal business unit IDs, then processing and internal
	 * plant department IDs.
	 */
	ArrayList getAllDeliveryVariationsAndCleanCounts(Transaction trans, long distributionPointID, Date deliveryDate, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException;

	ArrayList getAllRecordsForCleanCountTable(Transaction trans, long distributionPointID, Date deliveryDate, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException;

	/**
	 * Takes eleven arguments after the Transaction, with two boolean flags between the date and
	 * the ID arguments, so positions must be kept exactly.
	 */
	ArrayList getAmountForCleanCount(Transaction trans, long distributionPointID, Date date, boolean calledFromScansAndCountsDialog, boolean hasInternalCalc, long processingBusinessUnitID, long internalBusinessUnitId, long productID, long sizeID, long finishingMethodID,long cleanroombatchId) throws ServerArchipelException;

	List<CleanCountDelivery> getCleanCountDeliveriesForCleanroomBatch(Transaction trans, long distributionPointID, long cleanroomBatchID, Date deliveryDate) throws ServerArchipelException;

	List<DTOCleanCountsForPackingNote> getCleanCountsForPackingNotes(Transaction trans, long distributionPointId, long cleanroomBatchID, Date deliveryDate) throws ServerArchipelException;

	/**
	 * Returns a long for the given object instead of a CleanCountDelivery.
	 */
	long getUnique(Transaction trans, CleanCountDelivery po) throws ServerArchipelException;

	void restoreCleanCounts(Transaction trans, long packingNoteID) throws ServerArchipelException;

	void updateCleanCountWithPN(Transaction trans, long packingNoteID, long ccdID) throws ServerArchipelException;

	void updateCleanCountWithPNForCleanroomBatch(Transaction trans, long packingNoteID, long cleanroomBatchID, CleanCountDelivery cleanCountDelivery) throws ServerArchipelException;

	/**
	 * Takes a raw ArrayList; this signature leaves the element type open.
	 */
	void updateCleanCounts(Transaction trans, ArrayList cleanCounts) throws ServerArchipelException;

	List<CleanCountDelivery> getCleanCountDeliveriesForWorkstation(Transaction trans, long distributionPointID, long workstationID, Date deliveryDate) throws ServerArchipelException;

	/**
	 * The two booleans, checkOnPN and processed, come last, after the delivery date.
	 */
	int getSumForDP(Transaction trans, long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId, Date deliveryDate, boolean checkOnPN, boolean processed) throws ServerArchipelException;
}
