package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLineDetails;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for PackingNoteLineDetails.
 */
public interface IPDPackingNoteLineDetails extends IPersistenceDelegate<PackingNoteLineDetails> {
}
