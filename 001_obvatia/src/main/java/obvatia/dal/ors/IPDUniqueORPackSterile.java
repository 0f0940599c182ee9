/*
 * Declares the persistence contract for UniqueORPackSterile records, adding a status update for
 * the packs of a sterilization run and a check whether one unique item has such a record.
 */
package obvatia.dal.ors;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.ors.UniqueORPackSterile;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueORPackSterile extends IPersistenceDelegate<UniqueORPackSterile> {

	public void updateStatusPacks(Transaction trans, long sterilizationRun) throws ServerArchipelException;

	public boolean existUniqueORPackSterileForUniqueItem(Transaction trans, long id) throws ServerArchipelException;

}
