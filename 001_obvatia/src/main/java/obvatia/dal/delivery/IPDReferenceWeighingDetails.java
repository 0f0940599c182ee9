/*
 * Declares one extra read for ReferenceWeighingDetails: getPieceWeight returns a double weight for
 * a product and size id pair, within the caller's transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ReferenceWeighingDetails.
 */
public interface IPDReferenceWeighingDetails extends IPersistenceDelegate<ReferenceWeighingDetails> {

	double getPieceWeight(Transaction trans, long productID, long sizeID) throws ServerArchipelException;
}
