/*
 * Declares one extra query for packing note boxes, typed on PersistentObject.
 * getNextBoxLabelNumber returns an int label number for a packing note, depending on the completed
 * flag.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PackingNoteBox.
 */
public interface IPDPackingNoteBox extends IPersistenceDelegate<PersistentObject> {

	int getNextBoxLabelNumber(Transaction trans, long packingNoteID, boolean completed) throws ServerArchipelException;
}
