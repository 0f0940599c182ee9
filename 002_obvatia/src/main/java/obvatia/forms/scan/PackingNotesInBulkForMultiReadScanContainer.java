/*
 * Holds, once per client, the delivery notes put in one multi-read bulk, in the order they were
 * added, with the bulk delivery note and the container scan. addPackingNote keeps all notes on the
 * customer of the first note. setAllPackingNotes replaces the list and the bulk note, and
 * clearPackingNotes empties everything. Every method is synchronized on the single instance, and
 * getAllPackingNotes hands out a copy, so callers never change the list directly.
 */
package obvatia.forms.scan;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.ContainerScanInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The delivery notes shipped together in one bulk by the multi-read shipment, in the order they
 * were added, with the bulk delivery note and the container they are shipped in. One set per
 * client, shared by the shipment screens.
 */
public class PackingNotesInBulkForMultiReadScanContainer {

	/**
	 * Created when the class loads; the private constructor keeps it the only instance.
	 */
	private static final PackingNotesInBulkForMultiReadScanContainer INSTANCE = new PackingNotesInBulkForMultiReadScanContainer();

	/**
	 * The order here is the order number reported by findPackingNoteOrderNumber.
	 */
	private final List<PackingNote> packingNotes = new ArrayList<PackingNote>();

	private PackingNote bulkPackingNote;

	private ContainerScanInfo containerScanInfo;

	private PackingNotesInBulkForMultiReadScanContainer() {
	}

	public static PackingNotesInBulkForMultiReadScanContainer getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds the note to the bulk; all notes of a bulk are for one customer.
	 *
	 * @throws NotSameCustomerException the note is for another customer than the notes of the bulk
	 * @throws AddPackingNoteValidationException the note has no customer
	 */
	public synchronized void addPackingNote(PackingNote packingNote) throws NotSameCustomerException, AddPackingNoteValidationException {
		// A note without a customer cannot be compared with the bulk, so it is rejected.
		if (packingNote == null || packingNote.getCustomer() == null) {
			throw new AddPackingNoteValidationException();
		}
		// Checked against the first note only. If that note has no customer, which
		// setAllPackingNotes allows, any customer is accepted. The same note added twice is not
		// rejected.
		if (!packingNotes.isEmpty() && packingNotes.get(0).getCustomer() != null
				&& packingNotes.get(0).getCustomer().getID() != packingNote.getCustomer().getID()) {
			throw new NotSameCustomerException();
		}
		packingNotes.add(packingNote);
	}

	/**
	 * Replaces the notes of the bulk by those of a bulk already made.
	 */
	public synchronized void setAllPackingNotes(List<PackingNote> notes, PackingNote bulk) {
		// The container scan is left as it was.
		packingNotes.clear();
		packingNotes.addAll(notes);
		bulkPackingNote = bulk;
	}

	/** The shipment starts again: no notes, no bulk note, no container. */
	public synchronized void clearPackingNotes() {
		packingNotes.clear();
		bulkPackingNote = null;
		containerScanInfo = null;
	}

	public synchronized List<PackingNote> getAllPackingNotes() {
		// A copy, so callers can change it without touching the bulk.
		return new ArrayList<PackingNote>(packingNotes);
	}

	public synchronized boolean isEmpty() {
		return packingNotes.isEmpty();
	}

	/** Whether the note (by key) is in the bulk. */
	public synchronized boolean contains(PackingNote packingNote) {
		// Uses the same ID match as findPackingNoteOrderNumber.
		return findPackingNoteOrderNumber(packingNote) > 0;
	}

	/**
	 * The place of the note in the bulk (1 for the first added), 0 when it is not in it.
	 */
	public synchronized int findPackingNoteOrderNumber(PackingNote packingNote) {
		if (packingNote == null) {
			return 0;
		}
		for (int i = 0; i < packingNotes.size(); i++) {
			// Notes are matched by ID, not by object, so a copy of a note in the bulk is found
			// too.
			if (packingNotes.get(i).getID() == packingNote.getID()) {
				// The order number starts at 1: with three notes, the third one returns 3, and 0
				// is kept for a note that is not in the bulk.
				return i + 1;
			}
		}
		return 0;
	}

	public synchronized PackingNote getBulkPackingNote() {
		return bulkPackingNote;
	}

	public synchronized void setBulkPackingNote(PackingNote bulkPackingNote) {
		this.bulkPackingNote = bulkPackingNote;
	}

	public synchronized ContainerScanInfo getContainerScanInfo() {
		return containerScanInfo;
	}

	public synchronized void setContainerScanInfo(ContainerScanInfo containerScanInfo) {
		this.containerScanInfo = containerScanInfo;
	}

	/** The delivery note is for another customer than the notes of the bulk. */
	public static class NotSameCustomerException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/** The delivery note can not be added to a bulk. */
	public static class AddPackingNoteValidationException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
