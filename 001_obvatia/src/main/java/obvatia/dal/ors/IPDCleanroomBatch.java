/*
 * Declares the data access for cleanroom batches, on top of the generic IPersistenceDelegate for
 * CleanroomBatch. Every method except getSQLWhere takes a Transaction from the caller as its first
 * argument. Several reads, validations and updates can therefore run inside one unit of work that
 * the caller opens and ends. The calls fall into lookups that return ids, numbers, strings or DTO
 * lists, boolean validations, and updates that take either a whole CleanroomBatch or batch ids.
 * The checked exceptions differ per method (SQLException, ServerArchipelException or both), so
 * each caller must handle what that signature lists.
 */
package obvatia.dal.ors;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTODouble;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDCleanroomBatch extends IPersistenceDelegate<CleanroomBatch> {

	/**
	 * Declares both SQLException and ServerArchipelException, so a caller has to catch or pass on
	 * both.
	 */
	public long getMaxBatchNumber(Transaction trans) throws SQLException, ServerArchipelException;

	/**
	 * Takes no status value of its own; the CleanroomBatch object is the only input besides the
	 * transaction.
	 */
	public void changeCleanroomBatchStatus(Transaction trans, CleanroomBatch batch) throws SQLException;

	public void setClosingDate(Transaction trans, CleanroomBatch batch) throws SQLException;

	/**
	 * Like setClosingDate it takes no date argument, but it declares ServerArchipelException where
	 * setClosingDate declares SQLException.
	 */
	public void setCompletionDate(Transaction trans, CleanroomBatch batch) throws ServerArchipelException;

	public List<CleanroomBatch> findCleanroomBatchForUIAndStatus(Transaction trans, int batchstatus, String primaryid) throws ServerArchipelException;

	public void changeTreatmentDocumentFileName(Transaction trans, CleanroomBatch batch, String fileName) throws ServerArchipelException;

	public long findTreatmentScanForCleanroomBatch(Transaction trans, CleanroomBatch cleanroomBatch) throws SQLException;

	/**
	 * Works on the batch id rather than a CleanroomBatch object, and the wash cycle number is
	 * passed as a String.
	 */
	public void storeWashCycleNumber(Transaction trans, long batchID, String washCycleNumber) throws SQLException;

	public List<DTOCleanroomBatchContent> getCleanroomBatchContent(Transaction trans, long cleanroomBatchID) throws ServerArchipelException;

	public DTODouble getPiecesAndWeight(Transaction trans, long cleanroomBatchID, boolean onlyWeight) throws ServerArchipelException;

	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchControl(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The only method here that takes no Transaction, so it turns a SelectionCriteria into a
	 * String without an open unit of work; the collection queries on either side take the same
	 * SelectionCriteria type.
	 */
	public String getSQLWhere(SelectionCriteria sc);

	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchPacking(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns the concrete ArrayList type, where the other collection queries return List.
	 */
	public ArrayList<DTOCleanroomBatch> getCollectionForSearchField(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * This method and the FromContent variant below take the same arguments and declare the same
	 * exceptions, so callers choose between them by name alone.
	 */
	public String getCustomerContainerForOutscan(Transaction trans, UniqueItemScanInfo uisi, long cbId) throws ServerArchipelException, SQLException;

	public String getCustomerContainerForOutscanFromContent(Transaction trans, UniqueItemScanInfo uisi, long cbId) throws ServerArchipelException, SQLException;

	public String getCustomerContainerForCleanroombatch(Transaction trans, long cleanroomBatchId, long customerNo) throws SQLException;

	/**
	 * Takes a batch number and returns the id; getNumber further down has the reverse signature,
	 * taking the id and returning a long.
	 */
	public long getCleanroomBatchID(Transaction trans, long cleanroomBatchNo) throws ServerArchipelException;

	/**
	 * The Scanned check takes the batch as well as the scan info, while the Counted check below
	 * takes only the scan info.
	 */
	public boolean validateScanInGarmentInCleanroomBatchScanned(Transaction trans, UniqueItemScanInfo uisi, CleanroomBatch cb) throws SQLException;

	public boolean validateScanInGarmentInCleanroomBatchCounted(Transaction trans, UniqueItemScanInfo uisi) throws SQLException;

	public void updateCleanroomBatch(Transaction trans, DTOCleanroomBatch cleanroomBatchDto) throws ServerArchipelException;

	public void updateCleanroomBatchWorkstation(Transaction trans, long cleanroomBatchid, long workstationId) throws ServerArchipelException;

	public void updateRejectedCleanroomBatch(Transaction trans, CleanroomBatch cleanroomBatch) throws ServerArchipelException;

	public void clearInternalCartForCleanroomBatch(Transaction trans, CleanroomBatch cleanroomBatch) throws ServerArchipelException;

	/**
	 * Unlike the other updates here it returns a boolean, so the caller gets a result back from
	 * the removal.
	 */
	public boolean removeCartFromCleanroomBatch(Transaction trans, long cleanRoomBatchID, long cartID) throws ServerArchipelException;

	public void updatePrintedCleanroomBatch(Transaction trans, CleanroomBatch cleanroomBatch) throws ServerArchipelException;

	public boolean validateMarketSegment(Transaction trans, long customerID, long cleanroomBatchID) throws ServerArchipelException;

	public boolean validateOwnBatchCustomer(Transaction trans, long customerID, long cleanroomBatchID) throws ServerArchipelException;

	public boolean validateNotOwnBatchCustomer(Transaction trans, long customerID, long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Compares two washing process codes given as Strings and takes no batch id, so the caller
	 * must supply the batch's own code.
	 */
	public boolean validateWashingProcess(Transaction trans, String washingProcessCode, String cleanroomBatchWashingProcessCode) throws ServerArchipelException;

	/**
	 * Each status update takes a list of batch ids, so one call covers many batches. Five move
	 * forward (washed, dried, folded, completed, out of cleanroom), and three move back to washed,
	 * dried or open.
	 */
	public void updateCleanroomBatchStatusToWashed(Transaction trans, List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusToDried(Transaction trans, List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusToFolded(Transaction trans, List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusToCompleted(Transaction trans, List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusToOutOfCleanroom(Transaction trans, List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusBackToWashed(Transaction trans, List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusBackToDried(Transaction trans, List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusBackToOpen(Transaction trans, List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateRepairBatch(Transaction trans, long cleanroomBatchID, boolean isRepairBatch) throws ServerArchipelException;

	public void updateBatchWhenReopen(Transaction trans, long cleanroomBatchID) throws ServerArchipelException;

	public boolean validateWashingProcessForBatchItems(Transaction trans, long cleanroomBatchID, long washingProcessID) throws ServerArchipelException;

	public long getNumber(Transaction trans, long cleanroomBatchID) throws ServerArchipelException;

	public void deleteDeliveryVariations(Transaction trans, long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Despite the is prefix it returns a long, not a boolean.
	 */
	public long isItemOutscanedInOtherBatch(Transaction trans, long uisiId, long cleanroomBatchID) throws ServerArchipelException;

	public List<CleanroomBatch> getCleanroomBatchForUniqueItem(Transaction trans, long uisiId) throws ServerArchipelException;

	public List<CleanroomBatch> getCleanroomBatchForRaggedItem(Transaction trans, long raggedItemID) throws ServerArchipelException;

	/**
	 * A generic single-column write where table, key column, key value and column name are all
	 * passed in; because value is an untyped Object, sqlType is the only type information sent
	 * with it.
	 */
	public void updateColumn(Transaction trans, String tableName, String keyColumn, long keyValue, String columnName, Object value, int sqlType) throws ServerArchipelException;

}
