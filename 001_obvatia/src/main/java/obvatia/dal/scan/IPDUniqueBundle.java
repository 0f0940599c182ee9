/*
 * Persistence contract for UniqueBundle. It adds a lookup by business unit ID and String ID code,
 * and an update of unique bundles that takes two long delivery note numbers.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDUniqueBundle extends IPersistenceDelegate<UniqueBundle>
{
	UniqueBundle getUniqueBundleIDCode(Transaction trans, long businessUnitID, String idCode) throws ServerArchipelException;

	void updateDeliveryNoteNumberOnUniqueBundles(Transaction trans, long noteNumber, long noteNumber2) throws ServerArchipelException;
}
