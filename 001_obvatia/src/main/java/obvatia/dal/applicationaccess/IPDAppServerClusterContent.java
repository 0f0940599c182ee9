/*
 * Child delegate for the contents of a server cluster, built on IPDPOChild, adding a lookup of all
 * contents by application server ID.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.dal.IPDPOChild;

public interface IPDAppServerClusterContent extends IPDPOChild<AppServerClusterContent> {

	public ArrayList<AppServerClusterContent> getAllAppServerClusterContentByAppServerID(Transaction trans, long id) throws ServerArchipelException;

}
