/*
 * Persistence contract for application server clusters. Beyond the inherited operations it loads
 * and stores shutdown messages in bulk through a DummyAppServerCluster and records a cluster's
 * shutdown. It also answers whether a cluster is up, when a server's cluster shut down, and which
 * shutdown message a language gets.
 */
package obvatia.dal.applicationaccess;

import java.sql.Timestamp;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.DummyAppServerCluster;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDAppServerCluster extends IPersistenceDelegate<AppServerCluster> {

	public DummyAppServerCluster loadAllShutDownClusterMessages(Transaction trans) throws ServerArchipelException;

	public void storeAllShutDownClusterMessages(Transaction trans, DummyAppServerCluster dummyCluster) throws ServerArchipelException;

	public void updateClustersShutDown(Transaction trans, AppServerCluster appServerCluster) throws ServerArchipelException;

	public Timestamp getClusterShutDownTimeForServer(Transaction trans, long applicationServerId) throws ServerArchipelException;

	public boolean isClusterUp(Transaction trans, long appServerClusterID) throws ServerArchipelException;

	public String getShutdownMessage(Transaction trans, long languageID) throws ServerArchipelException;

}
