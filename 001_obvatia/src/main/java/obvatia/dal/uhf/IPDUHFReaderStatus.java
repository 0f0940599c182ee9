/*
 * Persistence contract for UHFReaderStatus that adds a lookup of the status for a UHF reader
 * configuration id.
 */
package obvatia.dal.uhf;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUHFReaderStatus extends IPersistenceDelegate<UHFReaderStatus> {

	public UHFReaderStatus findUHFReaderStatus(Transaction trans, long uhfReaderConfigurationId) throws ServerArchipelException;

}
