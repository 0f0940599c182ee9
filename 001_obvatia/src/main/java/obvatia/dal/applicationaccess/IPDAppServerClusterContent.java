package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.dal.IPDPOChild;

public interface IPDAppServerClusterContent extends IPDPOChild<AppServerClusterContent> {

	public long getAllAppServerClusterContentByAppServerID(Transaction trans, long id) throws ServerArchipelException;

	public void storeAll(Transaction trans, long id, Object allApplicationServers) throws ServerArchipelException;

}
