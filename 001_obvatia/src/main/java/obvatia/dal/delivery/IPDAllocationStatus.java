/*
 * Adds to the generic AllocationStatus delegate a lookup of one AllocationStatus by java.sql.Date
 * and two IDs, and a status update by row ID that also takes a web user ID; both use the caller's
 * Transaction.
 */
package obvatia.dal.delivery;

import java.sql.Date;

import obvatia.bl.delivery.AllocationStatus;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for AllocationStatus.
 */
public interface IPDAllocationStatus extends IPersistenceDelegate<AllocationStatus> {

	AllocationStatus getAllocationStatus(Transaction trans, Date allocationDate, long stockCountScheduleID, long distributionPointID) throws ServerArchipelException;

	void updateStatus(Transaction trans, long allocationStatusID, int status, long webUserID) throws ServerArchipelException;
}
