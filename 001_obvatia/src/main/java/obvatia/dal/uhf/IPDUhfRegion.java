/*
 * Persistence contract for UhfRegion that adds a lookup of a region by its name.
 */
package obvatia.dal.uhf;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;

import obvatia.bl.uhf.UhfRegion;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUhfRegion extends IPersistenceDelegate<UhfRegion> {

	public UhfRegion getUhfRegionByName(Transaction trans, String name) throws ServerArchipelException;

}
