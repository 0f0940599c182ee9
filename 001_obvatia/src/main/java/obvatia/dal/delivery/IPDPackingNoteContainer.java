/*
 * Declares queries for PackingNoteContainer records grouped under a packing note or a stop. These
 * cover existence checks, container and bag label counts, the next sequence number, a lookup from
 * a packing note, and container lists. All calls except loadAll(long) take the caller's
 * Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PackingNoteContainer.
 */
public interface IPDPackingNoteContainer extends IPersistenceDelegate<PackingNoteContainer> {

	boolean existsPackingNoteContainerForPN(Transaction trans, long iD, long id) throws ServerArchipelException;

	/**
	 * Returns a short, so sequence numbers handed out per packing note are limited to the short
	 * range, at most 32767.
	 */
	short getNextAvailableSequenceNrForPackingNote(Transaction trans, long iD) throws ServerArchipelException;

	int getNrOfBaglabelsColiForPackingNote(Transaction trans, long packingNoteID) throws ServerArchipelException;

	int getNumberOfContainersPerDeliveryNote(Transaction trans, long packingnoteID) throws ServerArchipelException;

	PackingNoteContainer getPackingNoteContainerFromPN(Transaction trans, long bulkPackingNote) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList for a stop id, so callers must cast each element.
	 */
	ArrayList getPackingNoteContainersForStop(Transaction trans, long stopID) throws ServerArchipelException;

	/**
	 * This overload takes no Transaction, so callers cannot pass one in. Use the next overload
	 * when the read must share the caller's transaction.
	 */
	ArrayList loadAll(long id) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long id) throws ServerArchipelException;
}
