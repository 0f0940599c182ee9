package obvatia.dal.delivery;

import obvatia.bl.delivery.ConsignmentNote;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ConsignmentNote.
 */
public interface IPDConsignmentNote extends IPersistenceDelegate<ConsignmentNote> {
}
