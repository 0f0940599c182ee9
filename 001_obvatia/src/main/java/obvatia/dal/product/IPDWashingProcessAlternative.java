/*
 * Persistence delegate for WashingProcessAlternative with one check of whether one washing process
 * ID matches another as an alternative, run in the caller's Transaction.
 */
package obvatia.dal.product;

import obvatia.bl.product.WashingProcessAlternative;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDWashingProcessAlternative extends IPersistenceDelegate<WashingProcessAlternative>
{
	boolean washingProcessMatchesAlternative(Transaction trans, long washingProcessToCheck, long washingProcessID) throws ServerArchipelException;
}
