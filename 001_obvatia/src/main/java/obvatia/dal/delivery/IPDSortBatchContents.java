/*
 * Declares operations on SortBatchContents rows. They find contents for inscan and outscan, list
 * new batches for a route stop, produce export lists and apply updates back from an export, and
 * supply next sequence numbers and batch-to-route-stop updates, all within the caller's
 * Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatchContents;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for SortBatchContents.
 */
public interface IPDSortBatchContents extends IPersistenceDelegate<SortBatchContents> {

	/**
	 * The batch date is typed Object rather than Date, so the compiler does not check what callers
	 * pass.
	 */
	ArrayList getNewSortBatchesForRouteStop(Transaction trans, long iD, Object batchDate) throws ServerArchipelException;

	int getNextSequenceNumber(Transaction trans, long iD) throws ServerArchipelException;

	SortBatchContents getSortBatchContentsForInscan(Transaction trans, long iD, long id) throws ServerArchipelException;

	ArrayList getSortBatcheContentsForExportToLuumaki(Transaction trans, long id, Date date) throws ServerArchipelException;

	void updateSortBatchAndRS(Transaction trans, long iD, long id, long routeStopID) throws ServerArchipelException;

	/**
	 * Takes a raw ArrayList of batches, an id and an alternatesorting flag.
	 */
	void updateSortbatchContentsFromExport(Transaction trans, ArrayList batches, long iD, boolean alternatesorting) throws ServerArchipelException;

	/**
	 * Two overloads find contents for outscan by unique item id and int sorting type. The longer
	 * one also takes a customer id and a wearerConsNumber.
	 */
	SortBatchContents getSortBatchContentsForOutscan(Transaction trans, long uniqueItemID, int sortingType) throws ServerArchipelException;

	SortBatchContents getSortBatchContentsForOutscan(Transaction trans, long uniqueItemID, int sortingType, long customerID, long wearerConsNumber) throws ServerArchipelException;
}
