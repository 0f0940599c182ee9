package obvatia.dal;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * The operations every persistence delegate offers to the managers; each runs inside the
 * caller's transaction.
 */
public interface IPersistenceDelegate<T extends PersistentObject>
{
	public long create(Transaction trans, T obj) throws ServerArchipelException;

	public long createInfo(Transaction trans, T obj) throws ServerArchipelException;

	public void store(Transaction trans, T obj) throws ServerArchipelException;

	public void storeInfo(Transaction trans, T obj) throws ServerArchipelException;

	public void load(Transaction trans, T obj) throws ServerArchipelException;

	public void load(T obj) throws ServerArchipelException;

	public void loadInfo(Transaction trans, T obj) throws ServerArchipelException;

	public void loadDetails(Transaction trans, T obj) throws ServerArchipelException;

	public void remove(Transaction trans, long id) throws ServerArchipelException;

	public void remove(Transaction trans, T obj) throws ServerArchipelException;

	public long create(Transaction trans, T obj, boolean withActions) throws ServerArchipelException;

	public void store(Transaction trans, T obj, boolean withActions) throws ServerArchipelException;

	public void remove(Transaction trans, long id, boolean withActions) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException;

	public POUpdateInfo lockAndGetUpdateInfo(Transaction trans, T obj) throws ServerArchipelException;

	public POUpdateInfo lockAndGetUpdateInfo(Transaction trans, T obj, String lockOption) throws ServerArchipelException;

	public long getSequenceNextVal(Transaction trans, String seqName) throws ServerArchipelException;

	public long getSequenceNextVal(String seqName) throws ServerArchipelException;

	public String getTableFields();
}
