package obvatia.dal.delivery;

import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ReferenceWeighing.
 */
public interface IPDReferenceWeighing extends IPersistenceDelegate<ReferenceWeighing> {
}
