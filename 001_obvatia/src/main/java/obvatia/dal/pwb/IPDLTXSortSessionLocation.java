package obvatia.dal.pwb;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDLTXSortSessionLocation extends IPersistenceDelegate<PersistentObject> {

	public ArrayList getCollectionForProcessSortDeviceScan(Transaction trans, long id, long id2, boolean flag) throws ServerArchipelException;
	public void releaseUnusedForSortDeviceScan(Transaction trans, long ltxSortSessionID) throws ServerArchipelException;

}
