/*
 * Declares the persistence contract for UniqueORPackUniqueContents records, adding a lookup that
 * returns every such record of one unique item as a list.
 */
package obvatia.dal.ors;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueORPackUniqueContents extends IPersistenceDelegate<UniqueORPackUniqueContents> {

	public ArrayList<UniqueORPackUniqueContents> getUniqueORPackUniqueContentsForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException;

}
