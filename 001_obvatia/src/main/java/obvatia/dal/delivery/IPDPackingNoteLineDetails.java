/*
 * Declares one extra read for PackingNoteLineDetails: getQuantity returns an int quantity for a
 * packing note line id, inside the caller's transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLineDetails;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PackingNoteLineDetails.
 */
public interface IPDPackingNoteLineDetails extends IPersistenceDelegate<PackingNoteLineDetails> {

	int getQuantity(Transaction trans, long packingNoteLineID) throws ServerArchipelException;
}
