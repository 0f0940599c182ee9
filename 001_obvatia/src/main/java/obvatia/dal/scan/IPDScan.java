/*
 * Declares the persistence operations for scan records as an IPersistenceDelegate over Scan,
 * adding queries, counts and updates. Every method takes a Transaction first. All methods report
 * failure as ServerArchipelException except callImportSoilScan, which declares SQLException. Most
 * operations revolve around one unique item's scan history (last, next and chronological scans, a
 * limited history, stay and transaction type updates), counts of non-pool unique items for
 * replacement flags, and treatment scans.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TreatmentScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

public interface IPDScan extends IPersistenceDelegate<Scan>{

	/**
	 * type is a plain int code, combined with a customer id to give a single long total.
	 */
	long getDayTotal(Transaction transaction, int type, long customerID) throws ServerArchipelException;

	/**
	 * The cleanup takes a boolean garmentScan, whereas IPDDeliveryScan.cleanUpDeliveryScans takes
	 * an int for the same role.
	 */
	void cleanUpScans(Transaction transaction, PlantProcess plantprocess, boolean garmentScan) throws ServerArchipelException;

	/**
	 * This and deleteCancelledScanFromOSB both take only a unique item id.
	 */
	void deleteScanFromOutscanSortBatch(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

	
	long getNoOfScansPerCleanroomBatch(Transaction t, long businessUnitID,	String workstationCode, String cleanroomBatchNumber) throws ServerArchipelException;

	/**
	 * This is the shorter overload. The one further down adds inCirculation, a nullable free
	 * filter and selectionOnDate.
	 */
	long getNoOfUniqueItemNonPoolForReplacementFlag(Transaction transaction, long wiID)throws ServerArchipelException;

	long getNoOfUniqueItemNonPool_ChargedForLoss(Transaction transaction, long customerOwnerId) throws ServerArchipelException;

	/**
	 * This is void and takes the Scan itself, unlike getTreatmentScanInfo, which returns a
	 * TreatmentScan from a scan id.
	 */
	void loadInfoForTreatmentScan(Transaction t, Scan scan) throws ServerArchipelException;

	/**
	 * This returns only a Timestamp. For the same unique item id, getLastScanForUniqueItemCGP
	 * returns a long and getLastChronologicalScan returns a full Scan.
	 */
	Timestamp getlastScanForUniqueItem(Transaction transaction, long uniqueItemId)throws ServerArchipelException;

	/**
	 * fromStock is a boxed Boolean, so null can be passed in addition to true and false. The same
	 * holds for withFlag in the two counts below.
	 */
	int getNoOfUniqueItemNonPoolForFlag(Transaction transaction, long plantId, int noLinen, Boolean fromStock) throws ServerArchipelException;

	void deleteCancelledScanFromOSB(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

	/**
	 * limit caps how many history entries are asked for.
	 */
	ArrayList getScanHistory(Transaction transaction, long uniqueItemId, int limit) throws ServerArchipelException;

	/**
	 * Takes the stay id together with both the old and the new transaction type ids.
	 */
	void updateTransactionForLastScan(Transaction t, long uniqueItemID, long stayID, long oldTransationTypeID, long newTransactionTypeID) throws ServerArchipelException;

	TreatmentScan getTreatmentScanInfo(Transaction t, long scanId) throws ServerArchipelException;

	ArrayList getTreatmentScanCharacteristics(Transaction t, long scanId) throws ServerArchipelException;

	/**
	 * free is a boxed Boolean and can be null (no free-garment filter), distinct from inCirculation,
	 * which is a primitive.
	 */
	long getNoOfUniqueItemNonPoolForReplacementFlag(Transaction transaction, long wiID, boolean inCirculation, Boolean free ,boolean selectionOnDate) throws ServerArchipelException;

	
	long getNoOfUniqueItemNonPoolForBothReplacementFlag(Transaction transaction, long customerId, boolean defaultValue, Boolean withFlag) throws ServerArchipelException;

	int getNoOfUniqueItemsCustomerOwned(Transaction transaction, long customerId, Boolean withFlag) throws ServerArchipelException;

	boolean isStockInventoryAlreadyScanned(Transaction transaction, String barcode) throws ServerArchipelException;

	
	/**
	 * The scan is addressed by a String primaryID together with a business unit id, not by a scan
	 * id.
	 */
	void updateScanForOnSiteScan(Transaction t, String primaryID, long buID, Timestamp sendDate, long transactionTypeID, long stopID, 
			String wsCode) throws ServerArchipelException;

	long getNoOfNonUniqueItemForReplacementFlag(Transaction t, long plantId) throws ServerArchipelException;

	long getLastScanForUniqueItemCGP(Transaction t, long uniqueItemId) throws ServerArchipelException;

	ArrayList getCollectionForWNC(Transaction transaction, long plantId)	throws ServerArchipelException;

	boolean ExistsIssueScanPool(Transaction transaction, long uniqueItemId)throws ServerArchipelException;

	String getSortStringFromDB(Transaction t, long custID, long uiID,
			long rsID, boolean hasSortingSupport) throws ServerArchipelException;

	/**
	 * This is the only method here that declares SQLException instead of ServerArchipelException.
	 */
	void callImportSoilScan(Transaction transaction, Plant activePlant, String filePath) throws SQLException;

	void updateBatchNumberForScan(Transaction t, long uniqueItemId,	String batchNo) throws ServerArchipelException;

	Scan getLastChronologicalScan(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

	/**
	 * scanTimestamp is the reference point within the unique item's scans.
	 * updateNextUniqueItemScan then works on a scan id with the previous stay id.
	 */
	Scan getNextChronologicalScan(Transaction transaction, Timestamp scanTimestamp, long uniqueItemID) throws ServerArchipelException;

	void updateNextUniqueItemScan(Transaction t, long scanId, long previousStayID) throws ServerArchipelException;

	/**
	 * With a webServiceTransactionID of 0 or more, the generated ids are assigned back to the scans.
	 */
	void batchInsertScans(Transaction t, ArrayList<Scan> batchScans, long webServiceTransactionID) throws ServerArchipelException;

	/**
	 * Answers whether the unique item has a scan later than scanDate, as a boolean rather than a
	 * count.
	 */
	boolean existsLaterScan(Transaction transaction, long uniqueItemId, Timestamp scanDate) throws ServerArchipelException;

	
}
