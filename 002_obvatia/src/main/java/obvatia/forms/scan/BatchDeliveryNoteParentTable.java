/*
 * Implemented by the batch delivery note tables: callers pass the processed object, and the
 * implementer drops its row if present.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;

/**
 * A table of the batch delivery note screen whose rows are taken away once delivery notes are
 * made for them.
 */
public interface BatchDeliveryNoteParentTable {

	void toBeRemovedFromTableModel(PersistentObject objectToBeRemove) throws Exception;
}
