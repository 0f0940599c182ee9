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
	 * Locks the master records of cluster appServerClusterId within the transaction; the rows
	 * are not read.
	 */
	public void lockAndGetUpdateInfo(Transaction trans, long appServerClusterId) throws ServerArchipelException;
}
