package obvatia.dal.delivery;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for DeliveryNoteRemark.
 */
public interface IPDDeliveryNoteRemark extends IPersistenceDelegate<DeliveryNoteRemark> {
}
