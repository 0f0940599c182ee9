package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerScan;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Timestamp;
import obvatia.bl.garment.Stay;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ContainerScan.
 */
public interface IPDContainerScan extends IPersistenceDelegate<ContainerScan> {

	Stay getCurrentAndPreviousStay(Transaction trans, String primaryID) throws ServerArchipelException;

	ContainerScan getNextContainerScan(Transaction trans, Timestamp timestamp, String str) throws ServerArchipelException;

	void updateNextContainerScan(Transaction trans, long iD, long id) throws ServerArchipelException;
}
