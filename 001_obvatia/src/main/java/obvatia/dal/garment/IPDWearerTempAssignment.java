package obvatia.dal.garment;

import java.util.List;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of wearer temp assignment.
 */
public interface IPDWearerTempAssignment extends IPersistenceDelegate<WearerTempAssignment> {

	List getAllWearerTempAssignment(Transaction trans, List wearerEmploymentIds) throws ServerArchipelException;

	WearerTempAssignment getCleanIssueRecordForCertainDate(Transaction trans, long uniqueItemId, long employmentId, Object object3) throws ServerArchipelException;

	WearerTempAssignment getHighestCleanedLowerThanSoiled(Transaction trans, long uniqueItemId, Object object2) throws ServerArchipelException;

	WearerTempAssignment getLowestReturnedSoiledGreatherThanClean(Transaction trans, long uniqueItemId, Object object2) throws ServerArchipelException;

	boolean isCleanIssueAlreadyDone(Transaction trans, long uniqueItemId, long employmentId, Object object3) throws ServerArchipelException;

	void updateColumn(Transaction trans, String tableName, String columnName, long id, Object value) throws ServerArchipelException;
}
