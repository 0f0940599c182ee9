/*
 * Adds lookups of unique ID configurations by package type. They return the configuration used for
 * generating, all configurations for the plant, the chip scan assignment mode for a business unit,
 * and the distinct ID lengths.
 */
package obvatia.dal.applicationaccess;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueIdConfiguration extends IPersistenceDelegate<UniqueIdConfiguration> {

	public UniqueIdConfiguration getGenerateConfiguration(Transaction trans, int checkPackageType) throws ServerArchipelException;
	public ArrayList<UniqueIdConfiguration> getConfigurationsForPlantAndPackType(Transaction trans, int packageType) throws ServerArchipelException;

	public int getModeForAssignChipScan(Transaction trans, long businessUnitID, int packageType) throws ServerArchipelException;

	/**
	 * Returns each distinct length once, boxed as an Integer.
	 */
	public ArrayList<Integer> getAllDistinctIDLengths(Transaction trans, long plantID, int type) throws ServerArchipelException;

}
