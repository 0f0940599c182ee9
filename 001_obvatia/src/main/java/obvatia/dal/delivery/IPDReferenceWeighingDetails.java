package obvatia.dal.delivery;

import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ReferenceWeighingDetails.
 */
public interface IPDReferenceWeighingDetails extends IPersistenceDelegate<ReferenceWeighingDetails> {
}
