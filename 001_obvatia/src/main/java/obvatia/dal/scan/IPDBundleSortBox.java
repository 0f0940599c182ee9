/*
 * Adds to the generic delegate one bundle sort box call that takes a unique item and a sort box ID
 * and returns nothing.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDBundleSortBox extends IPersistenceDelegate<PersistentObject>
{
	void getBundleSortBoxForScan(Transaction trans, UniqueItem uniqueItem, long bundleSortBoxID) throws ServerArchipelException;
}
