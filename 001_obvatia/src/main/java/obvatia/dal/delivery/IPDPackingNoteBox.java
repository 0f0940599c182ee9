package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for PackingNoteBox.
 */
public interface IPDPackingNoteBox extends IPersistenceDelegate<PersistentObject> {
}
