package obvatia.dal.uhf;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.uhf.UhfAntennaConfiguration;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUhfAntennaConfiguration extends IPersistenceDelegate<UhfAntennaConfiguration> {

	public void loadAll(Transaction trans, long id) throws ServerArchipelException;

	public void storeAll(Transaction trans, long id, ArrayList<UhfAntennaConfiguration> allUhfAntennaConfiguration) throws ServerArchipelException;

}
