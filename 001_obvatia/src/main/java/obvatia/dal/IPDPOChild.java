package obvatia.dal;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * A delegate of child entities, stored as a list under their parent.
 */
public interface IPDPOChild<T extends PersistentObject> extends IPersistenceDelegate<T>
{
	public ArrayList<T> loadAll(Transaction trans, long parentID) throws ServerArchipelException;

	public ArrayList<T> loadAll(long parentID) throws ServerArchipelException;

	public void storeAll(Transaction trans, long parentID, ArrayList<T> objectList) throws ServerArchipelException;

	public void storeAll(Transaction trans, long parentID, ArrayList<T> objectList, boolean onlyInfo) throws ServerArchipelException;

	public void removeAll(Transaction trans, long parentID) throws ServerArchipelException;
}
