/*
 * Child delegate for view filters with one bulk storeAll under an ID, the filters passed as an
 * untyped Object.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPDPOChild;

public interface IPDViewFilter extends IPDPOChild<PersistentObject> {


	public void storeAll(Transaction trans, long id, Object viewFilters) throws ServerArchipelException;

}
