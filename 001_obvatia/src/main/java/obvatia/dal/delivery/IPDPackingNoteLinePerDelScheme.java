package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for PackingNoteLinePerDelScheme.
 */
public interface IPDPackingNoteLinePerDelScheme extends IPersistenceDelegate<PackingNoteLinePerDelScheme> {
}
