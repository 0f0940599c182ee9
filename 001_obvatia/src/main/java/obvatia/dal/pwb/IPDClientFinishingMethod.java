package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDClientFinishingMethod extends IPersistenceDelegate<PersistentObject> {

	public ArrayList loadAll(long clientID) throws ServerArchipelException;
	public void loadAll(Transaction trans, long id) throws ServerArchipelException;
	public void storeAll(Transaction trans, long clientID, ArrayList data) throws ServerArchipelException;

}
