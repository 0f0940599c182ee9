/*
 * Declares parent-child persistence for PackingNoteLinePerDelScheme rows. loadAll reads the
 * children of a parent id, and storeAll writes a raw ArrayList of children back under that parent,
 * both within the caller's Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PackingNoteLinePerDelScheme.
 */
public interface IPDPackingNoteLinePerDelScheme extends IPersistenceDelegate<PackingNoteLinePerDelScheme> {

	ArrayList loadAll(Transaction trans, long parentID) throws ServerArchipelException;

	void storeAll(Transaction trans, long parentID, ArrayList children) throws ServerArchipelException;
}
