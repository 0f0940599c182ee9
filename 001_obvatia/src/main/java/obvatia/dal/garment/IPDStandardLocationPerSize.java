/*
 * Declares StandardLocationPerSize persistence, keyed by the parent standardLocationPerProductID:
 * load all size entries, remove one size, or remove all.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.StandardLocationPerSize;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of standard location per size.
 */
public interface IPDStandardLocationPerSize extends IPersistenceDelegate<StandardLocationPerSize> {

	ArrayList loadAll(Transaction trans, long standardLocationPerProductID) throws ServerArchipelException;

	/**
	 * Needs both the parent ID and sizeID; removeAll below needs only the parent ID.
	 */
	void remove(Transaction trans, long standardLocationPerProductID, long sizeID) throws ServerArchipelException;

	void removeAll(Transaction trans, long standardLocationPerProductID) throws ServerArchipelException;
}
