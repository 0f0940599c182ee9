/*
 * Adds to the SorTexxDeviceConfig delegate one lookup that takes both a configuration ID and a
 * workstation ID. The onlyActive flag limits the result to active configurations.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SorTexxDeviceConfig;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSorTexxDeviceConfig extends IPersistenceDelegate<SorTexxDeviceConfig> {

	/**
	 * The configuration with the given ID, or (ID -1) the one of the workstation.
	 */
	public SorTexxDeviceConfig getSorTexxDeviceConfigForWorkstation(Transaction trans, long sorTexxDeviceConfigID, long workstationID, boolean onlyActive) throws ServerArchipelException;

}
