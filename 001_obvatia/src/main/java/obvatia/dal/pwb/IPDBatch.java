/*
 * Declares the Batch-specific persistence calls that sit on top of the generic
 * IPersistenceDelegate<Batch> contract. Every method takes the caller's Transaction and reports
 * failure as ServerArchipelException. Most calls are keyed by a single batch ID. The rest select
 * batches by business unit, year, week and day, by customer, or by a SelectionCriteria. The three
 * getAllBatchesForTS overloads each keep the previous parameter list and add to it: first a
 * SelectionCriteria, then a customer ID and the forSoilScanID flag.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Batch;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDBatch extends IPersistenceDelegate<Batch> {

	public int getCountDelNote(Transaction trans, long batchID) throws ServerArchipelException;

	/**
	 * Returns a long, where getCountDelNote returns an int. The extra transactionTypeID narrows
	 * the count on top of the batch ID.
	 */
	public long getCountScans(Transaction trans, long batchID, long transactionTypeID) throws ServerArchipelException;

	/**
	 * The list is a raw ArrayList, so its element type is not declared and callers must cast what
	 * they take out.
	 */
	public ArrayList getProductsInBatch(Transaction trans, long batchID) throws ServerArchipelException;

	public ArrayList getAllBatchesForTS(Transaction trans, long businessUnitID, int year, int week, int absDayOfWeek, ArrayList possibleStatuses) throws ServerArchipelException;

	public ArrayList getAllBatchesForTS(Transaction trans, long businessUnitID, int year, int week, int absDayOfWeek, ArrayList possibleStatuses, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The widest overload, and the only one that can also restrict by customerID and
	 * forSoilScanID.
	 */
	public ArrayList getAllBatchesForTS(Transaction trans, long businessUnitID, int year, int week, int absDayOfWeek, ArrayList possibleStatuses, SelectionCriteria sc, long customerID, boolean forSoilScanID) throws ServerArchipelException;

	/**
	 * Takes a CallbackObject ahead of the Transaction, together with lists of allowed statuses and
	 * origins.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;

	public long getNextAvailableBatchNumber(Transaction trans, boolean perWeek, int year, int week) throws ServerArchipelException;

	/**
	 * Has exactly the same parameters as getNextAvailableBatchNumber above, so the method name
	 * alone selects between the two.
	 */
	public long getNextBatchNumber(Transaction trans, boolean perWeek, int year, int week) throws ServerArchipelException;

	public boolean isUIScannedInBatch(Transaction trans, long batchID, long uriID) throws ServerArchipelException;

	public boolean isBatchClosed(Transaction trans, long batchID) throws ServerArchipelException;

	/**
	 * Looks up one Batch by business unit, year, week and batch number;
	 * getMaxBatchForLabelPrinting below needs only the batch number.
	 */
	public Batch getBatchForLabelPrinting(Transaction trans, long buID, int year, int week, long batchNr) throws ServerArchipelException;

	public Batch getMaxBatchForLabelPrinting(Transaction trans, long batchNr) throws ServerArchipelException;

	public void updateDirectInvoiceTimestamp(Transaction trans, ArrayList batches) throws ServerArchipelException;

	public ArrayList getAllBatchesForSortDeviceScan(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * The printCDN values are passed as an int array next to the batch ID.
	 */
	public boolean existsCustomersInBatchForDeliveryNotePrinting(Transaction trans, long batchID, int[] printCDN) throws ServerArchipelException;

	/**
	 * Unlike most list queries in this interface, the result is typed as ArrayList<Batch>.
	 */
	public ArrayList<Batch> updateBatchesForPrintBatchCards(Transaction trans, long batchID) throws ServerArchipelException;

	public ArrayList getAllBatchesMinInfo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public boolean existsCustomersInBatchForCustomerStickersPrinting(Transaction trans, long batchID) throws ServerArchipelException;

	public int getRDNStatus(Transaction trans, long batchID) throws ServerArchipelException;

	/**
	 * Accepts any PersistentObject rather than a Batch, and returns nothing.
	 */
	public void loadExtraInfo(Transaction trans, PersistentObject po) throws ServerArchipelException;

	public boolean shouldPrintCustomerStickersForClientDeliveryNote(Transaction trans, long batchID, List<Long> deliveryNoteIDs) throws ServerArchipelException;

	/**
	 * Takes a caller-supplied SQL string and returns a plain Object, so the caller must cast the
	 * value. IPDPresortBatch declares the same signature.
	 */
	public Object selectOneColumnGeneric(Transaction trans, String sqlString, SelectionCriteria sc) throws ServerArchipelException;

}
