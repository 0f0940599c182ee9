/*
 * Declares queries over WearerTempAssignment records that relate the clean and soiled records of a
 * unique item to a Timestamp. It also declares a generic single-column update.
 */
package obvatia.dal.garment;

import java.sql.Timestamp;
import java.util.List;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of wearer temp assignment.
 */
public interface IPDWearerTempAssignment extends IPersistenceDelegate<WearerTempAssignment> {

	/**
	 * Takes and returns raw Lists. The input holds wearer employment ids.
	 */
	List getAllWearerTempAssignment(Transaction trans, List wearerEmploymentIds) throws ServerArchipelException;

	WearerTempAssignment getCleanIssueRecordForCertainDate(Transaction trans, long uniqueItemId, long employmentId, Timestamp date) throws ServerArchipelException;

	/**
	 * This query and getLowestReturnedSoiledGreatherThanClean take the same unique item and
	 * Timestamp, and approach that time from opposite sides.
	 */
	WearerTempAssignment getHighestCleanedLowerThanSoiled(Transaction trans, long uniqueItemId, Timestamp date) throws ServerArchipelException;

	WearerTempAssignment getLowestReturnedSoiledGreatherThanClean(Transaction trans, long uniqueItemId, Timestamp date) throws ServerArchipelException;

	/**
	 * Uses the same unique item, employment and Timestamp key as
	 * getCleanIssueRecordForCertainDate, but returns a boolean instead of the record.
	 */
	boolean isCleanIssueAlreadyDone(Transaction trans, long uniqueItemId, long employmentId, Timestamp date) throws ServerArchipelException;

	/**
	 * Table and column names are passed as strings and the value as Object, so one method can set
	 * any column of a row by id.
	 */
	void updateColumn(Transaction trans, String tableName, String columnName, long id, Object value) throws ServerArchipelException;
}
