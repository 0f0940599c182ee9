/*
 * Extends the generic ContainerScan delegate with two lookups by String primaryID, one of them
 * also by Timestamp, and an update taking two IDs, containerScanID and prevStayID. All run within
 * the caller's Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerScan;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Timestamp;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ContainerScan.
 */
public interface IPDContainerScan extends IPersistenceDelegate<ContainerScan> {

	ContainerScan getCurrentAndPreviousStay(Transaction trans, String primaryID) throws ServerArchipelException;

	ContainerScan getNextContainerScan(Transaction trans, Timestamp timestamp, String primaryID) throws ServerArchipelException;

	void updateNextContainerScan(Transaction trans, long containerScanID, long prevStayID) throws ServerArchipelException;
}
