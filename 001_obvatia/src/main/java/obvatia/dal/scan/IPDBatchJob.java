/*
 * Declares the contract for batch jobs: generic persistence, a lookup of the first free job per
 * plant department, a plant ID setter and an update of one column picked by table, column and ID.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.BatchJob;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDBatchJob extends IPersistenceDelegate<BatchJob>
{
	BatchJob getFirstFreeBatchJob(Transaction trans, long plantDepID, long id) throws ServerArchipelException;

	void setPlantID(long id) throws ServerArchipelException;

	Object updateColumn(Transaction transaction, String tableName, String columnName, long id, int value, int sqlType) throws ServerArchipelException;
}
