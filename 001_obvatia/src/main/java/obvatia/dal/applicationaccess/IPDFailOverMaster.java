package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.FailOverMaster;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence access for the fail-over master record of an application server cluster.
 */
public interface IPDFailOverMaster extends IPersistenceDelegate<FailOverMaster>
{
	public void removeAllForAppServerCluster(Transaction trans, long appServerClusterID) throws ServerArchipelException;

	/**
	 * Locks the master record within the transaction and reads update information newer than
	 * lastUpdateID.
	 */
	public void lockAndGetUpdateInfo(Transaction trans, long lastUpdateID) throws ServerArchipelException;
}
