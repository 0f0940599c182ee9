package obvatia.dal.uhf;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.uhf.UhfReaderFrequency;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUhfReaderFrequency extends IPersistenceDelegate<UhfReaderFrequency> {

	public void loadAll(Transaction trans, long id) throws ServerArchipelException;

	public void storeAll(Transaction trans, long id, ArrayList<UhfReaderFrequency> allUhfReaderFrequency) throws ServerArchipelException;

}
