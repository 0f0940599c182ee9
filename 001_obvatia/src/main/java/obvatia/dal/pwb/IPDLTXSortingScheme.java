package obvatia.dal.pwb;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDLTXSortingScheme extends IPersistenceDelegate<PersistentObject> {

	public void makeSortSTring(Transaction trans, long id, long id2, Object obj, long id3, String text, Object obj2, long id4) throws ServerArchipelException;

}
