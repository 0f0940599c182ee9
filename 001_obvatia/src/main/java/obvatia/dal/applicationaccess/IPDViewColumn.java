/*
 * Child delegate for view columns that removes or stores all of them under one ID at once.
 * storeAll takes the columns as an untyped Object.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPDPOChild;

public interface IPDViewColumn extends IPDPOChild<PersistentObject> {

	public void removeAll(Transaction trans, long id, boolean flag) throws ServerArchipelException;

	public void storeAll(Transaction trans, long id, Object viewColumns) throws ServerArchipelException;

}
