package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for PackingNoteContainer.
 */
public interface IPDPackingNoteContainer extends IPersistenceDelegate<PackingNoteContainer> {
}
