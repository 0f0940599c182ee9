/*
 * Declares operations on SortBatch records used around scanning. These include a lookup by
 * definition id and date for inscan, wearer counts, a sorted check, updates for checkpoint scan,
 * outscan and moved stops, an export flag reset over a raw list of batches, and a preparation run.
 * All calls take the caller's Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatch;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for SortBatch.
 */
public interface IPDSortBatch extends IPersistenceDelegate<SortBatch> {

	SortBatch getSortBatchForInscan(Transaction trans, long sortBatchDefinitionID, Date sortBatchDate) throws ServerArchipelException;

	ArrayList getWearerCountPerSortBatch(Transaction trans, long sortBatchID) throws ServerArchipelException;

	boolean isSortBatchSorted(Transaction trans, long iD, long id) throws ServerArchipelException;

	void resetSortBatchExportFlag(Transaction trans, ArrayList batches) throws ServerArchipelException;

	void updateSortBatchForCheckPointScan(Transaction trans, long iD) throws ServerArchipelException;

	/**
	 * Takes a boolean alongside the batch id, unlike the checkpoint scan update, which takes only
	 * the id.
	 */
	void updateSortBatchForOutscan(Transaction trans, long iD, boolean dvt) throws ServerArchipelException;

	/**
	 * Takes an int number of garments together with the id.
	 */
	void updateSortBatchMoveStop(Transaction trans, long iD, int numberOfGarments) throws ServerArchipelException;

	/**
	 * Returns a plain Object, so callers must cast to whatever the preparation run yields.
	 */
	Object runSortBatchPreparation(Transaction trans, long id) throws ServerArchipelException;
}
