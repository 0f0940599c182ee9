/*
 * Extends reserve-box persistence, typed as PersistentObject. It removes boxes by ID, counts per
 * batch, and checks per client and batch.
 */
package obvatia.dal.pwb;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDReserveBoxesInBatch extends IPersistenceDelegate<PersistentObject> {

	public void removeBoxForBatch(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * Both counts here return int for a batch ID.
	 */
	public int getNumberOfCDNsInBatchWithoutReservations(Transaction trans, long batchID) throws ServerArchipelException;
	public int getNumberOfReservedBoxesPerBatch(Transaction trans, long batchID) throws ServerArchipelException;
	/**
	 * The outscan flag is passed alongside the client and batch IDs.
	 */
	public boolean existsReserveBoxeForClient(Transaction trans, long id, long batchID, boolean outscan) throws ServerArchipelException;

}
