package obvatia.dal.scan;

import obvatia.bl.scan.MultiReadInscanBatchContents;
import obvatia.bl.scan.MultiReadInscanContinuousBatchContents;
import obvatia.bl.scan.MultiReadOutscanBatchContentsLine;
import obvatia.bl.scan.MultiReadOutscanPoolBatchContents;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.scan.MultiReadStackCheckStackContents;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract for the contents of multi-read scan batches, with one query per scan mode
 * returning typed lists.
 */
public interface IPDMultiReadScanBatchContents extends IPersistenceDelegate<MultiReadScanBatchContents> {

	List<MultiReadInscanBatchContents> getBatchContentsForInscan(Transaction t, long batchId, boolean groupBySize) throws ServerArchipelException;
	List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPool(Transaction t, long batchId) throws ServerArchipelException;
	List<MultiReadStackCheckStackContents> getBatchContentsForStackCheck(Transaction t, long batchId, int subBatchNumber) throws ServerArchipelException;

	List<MultiReadInscanContinuousBatchContents> getBatchContentsForInscanContinuous(Transaction t, long batchId) throws ServerArchipelException;

	/**
	 * Three independent switches narrow the outscan result; argument order is pool, customers,
	 * then tracking.
	 */
	List<MultiReadOutscanBatchContentsLine> getBatchContentsForOutscan(Transaction t, long batchId, boolean scanByRoute, boolean showDepartment,
			boolean showOnlyTracking) throws ServerArchipelException;

	List<MultiReadInscanContinuousBatchContents> getBatchContentsForRewashContinuous(Transaction t, long batchId) throws ServerArchipelException;
	
	/**
	 * Unlike the other methods this takes a raw Connection rather than a Transaction, so the
	 * caller controls commit and closing.
	 */
	void deleteContentsForBatch(Connection con, long batchId, ArrayList<String> barcodes) throws ServerArchipelException;
	/**
	 * Declares SQLException rather than ServerArchipelException, so callers must handle the plain
	 * JDBC exception.
	 */
	void createOrUpdateContentsForVirtualBundles(Transaction t, MultiReadScanBatchContents multiReadScanBatchContents) throws SQLException;
	List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPoolTrackingOnly(Transaction t, long multiScanBatchID) throws ServerArchipelException;
	/**
	 * Checks by batch and barcode, so the same barcode may exist in other batches.
	 */
	boolean alreadyExistsScanBatchContent(Transaction t, long batchId, String barcode) throws ServerArchipelException;

	/**
	 * Adds the ID codes to the sub-batch of the batch (operation 1) or takes them out of the
	 * batch (any other operation); gives how many of the codes were refused (already in the batch
	 * when added, not in it when taken out).
	 */
	int registerIDCodes(Transaction t, long batchId, int subBatchNumber, List<String> idCodes, int operationOnIDCodes) throws ServerArchipelException;

	/**
	 * How many garments of the batch came in as the contents of a scanned bundle (virtual reads).
	 */
	int getNumberOfVirtualContents(Transaction t, long batchId) throws ServerArchipelException;

}
