/*
 * Declares parent-child persistence for PnLinePerDelSchemeNonSee rows. loadAll reads the children
 * of a parent id, and storeAll writes a raw ArrayList of children back under that parent, both
 * within the caller's Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PnLinePerDelSchemeNonSee.
 */
public interface IPDPnLinePerDelSchemeNonSee extends IPersistenceDelegate<PnLinePerDelSchemeNonSee> {

	ArrayList loadAll(Transaction trans, long parentID) throws ServerArchipelException;

	void storeAll(Transaction trans, long parentID, ArrayList children) throws ServerArchipelException;
}
