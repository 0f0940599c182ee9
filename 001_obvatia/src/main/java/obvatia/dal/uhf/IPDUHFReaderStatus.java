package obvatia.dal.uhf;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUHFReaderStatus extends IPersistenceDelegate<UHFReaderStatus> {

	public int findUHFReaderStatus(Transaction trans, Long uhfReaderConfigurationId) throws ServerArchipelException;

}
