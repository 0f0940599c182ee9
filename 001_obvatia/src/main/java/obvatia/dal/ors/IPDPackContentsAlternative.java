/*
 * Declares the data access for PackContentsAlternative as a child delegate through IPDPOChild, not
 * IPersistenceDelegate.
 */
package obvatia.dal.ors;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.ors.PackContentsAlternative;
import obvatia.dal.IPDPOChild;

public interface IPDPackContentsAlternative extends IPDPOChild<PackContentsAlternative> {

	/**
	 * Returns a raw ArrayList, so the signature gives callers no element type.
	 */
	public ArrayList getPackContentsAlternativeForScanUniqueItemInGivenPack(Transaction trans, long packID, long productID, long sizeDefID) throws ServerArchipelException;
	public boolean existAlternativeProducts(Transaction trans, long packContentsID) throws ServerArchipelException;


}
