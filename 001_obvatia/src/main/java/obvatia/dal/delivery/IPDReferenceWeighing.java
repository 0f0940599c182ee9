/*
 * Declares one extra check for ReferenceWeighing records:
 * existAnotherReferenceWeighingWithHigherDate answers yes or no for a given date and three
 * positional ids, within the caller's transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ReferenceWeighing.
 */
public interface IPDReferenceWeighing extends IPersistenceDelegate<ReferenceWeighing> {

	boolean existAnotherReferenceWeighingWithHigherDate(Transaction trans, long id, long id2, Date date, long id3) throws ServerArchipelException;
}
