/*
 * Declares the data access that links unique items to sterilization runs, on top of
 * IPersistenceDelegate for UniqueItemsPerSterilizationRun.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.ors.UniqueItemsPerSterilizationRun;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDUniqueItemsPerSterilizationRun extends IPersistenceDelegate<UniqueItemsPerSterilizationRun> {

	public void removeObject(Transaction trans, PersistentObject obj) throws ServerArchipelException;

	public int getQtyIDCodesPerSterilizationRun(Transaction trans, SterilizationRun sr,long productID, long sizeID, long fmID) throws ServerArchipelException;

	/**
	 * Takes the ID code as a String plus the run and the Workstation, and returns a
	 * UniqueItemsPerSterilizationRun.
	 */
	public UniqueItemsPerSterilizationRun storeIDCodePerSterilizationRun(Transaction trans, String IDCode, SterilizationRun sr, Workstation ws) throws ServerArchipelException;

	/**
	 * Needs the run and unique item ids together with the product, size and fm ids, the same three
	 * that getQtyIDCodesPerSterilizationRun takes.
	 */
	public void disconnectUniqueItem(Transaction trans, long sterilizationRunID, long uniqueItemID, long productID, long sizeID, long fmID) throws ServerArchipelException;

}
