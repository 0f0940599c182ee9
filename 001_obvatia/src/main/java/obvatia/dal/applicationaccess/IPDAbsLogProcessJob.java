/*
 * Persistence contract for process log jobs, adding to the shared delegate operations one call
 * that sets a job's end timestamp and one that prunes a plant's old jobs.
 */
package obvatia.dal.applicationaccess;

import java.sql.Timestamp;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.dal.IPersistenceDelegate;

public interface IPDAbsLogProcessJob extends IPersistenceDelegate<AbsLogProcessJob> {

	/**
	 * Takes the job by its ID within the caller's Transaction and returns a Timestamp.
	 */
	public Timestamp updateAbsLogProcessJobForEndTimestamp(Transaction trans, long absLogProcessJobID) throws ServerArchipelException;

	/**
	 * Deletes the log jobs of the plant that started before the date, with their parts and
	 * lines, and gives how many jobs went; the job of the running process is kept.
	 */
	public int removeLogProcessJobsBefore(Transaction trans, long plantID, Timestamp before, long keepAbsLogProcessJobID) throws ServerArchipelException;

}
