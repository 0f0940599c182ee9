/*
 * Extends the generic DeliveryNoteRemark delegate with two existence checks, a bulk inactivation
 * and a lookup returning a long. All are keyed by IDs and java.sql.Date and run within the
 * caller's Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliveryNoteRemark;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for DeliveryNoteRemark.
 */
public interface IPDDeliveryNoteRemark extends IPersistenceDelegate<DeliveryNoteRemark> {

	/**
	 * The third argument is an untyped Object, so the compiler accepts any value there.
	 */
	boolean existsOverlappingDeliveryNoteRemark(Transaction trans, long id, Date date, Object object, long id2) throws ServerArchipelException;

	boolean existsPackingNoteLinkedToDeliveryNoteRemark(Transaction trans, long deliveryNoteRemarkID) throws ServerArchipelException;

	void inactivateAllOtherDeliveryNoteRemarks(Transaction trans, long id, Date date, long id2) throws ServerArchipelException;

	long getActiveDeliveryNoteRemarkForPlantAndDeliveryDate(Transaction trans, long iD, Date deliveryDate) throws ServerArchipelException;
}
