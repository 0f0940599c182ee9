/*
 * Handles each code scanned into the note field of the ScreenContainerScan that is its parent. The
 * special code BARCODE_WEIGHT is passed to the screen at once. Any other code is checked in a
 * fixed order: a container must be scanned, the note must not already be listed, the number must
 * match a note on the server, and the note's customer must match the other notes. The last note
 * accepted, and whether the last scan was BARCODE_WEIGHT, stay in fields until the next scan or
 * clear().
 */
package obvatia.ts.containerscan;

import obvatia.bl.delivery.PackingNote;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.IDCodeFieldTS;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * The packing note scanned (its note number) into the container of the ScreenContainerScan: a container
 * must be scanned first; a note that is unknown, already in the table or of another customer than the
 * notes there is refused with a message. The code BARCODE_WEIGHT scanned here captures the weight and,
 * once the weight is there, processes the container.
 */
public class PackingNoteIDCodeTS extends IDCodeFieldTS {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSAppContainerShippingScan_Res");

	public static final String BARCODE_WEIGHT = "BARCODE_WEIGHT";

	private PackingNote packingNote;
	private boolean barcodeWeightScanned;

	public PackingNoteIDCodeTS(String[] serialDeviceTypes) {
		super(serialDeviceTypes, 1);
		// a note number (or BARCODE_WEIGHT) is no ID code of a configured range
		getIDCodeField().setSkipCheckOnUniqueIDConfigurations(true);
	}

	/**
	 * The cast assumes this field was added directly to a ScreenContainerScan; any other parent
	 * throws ClassCastException on the first scan.
	 */
	private ScreenContainerScan getScreen() {
		return (ScreenContainerScan) getParent();
	}

	protected void processText(String text) {
		if (text == null || text.trim().length() == 0) {
			return;
		}
		String code = text.trim();
		// Clears the message left by the previous refusal before this scan is judged.
		showMessage("");
		// Compared ignoring case, so "barcode_weight" triggers the weight path too; it skips every
		// note check.
		if (BARCODE_WEIGHT.equalsIgnoreCase(code)) {
			barcodeWeightScanned = true;
			getTextField().setText("");
			getScreen().processAfterBARCODE_WEIGHT();
			return;
		}
		// Any other scan resets the flag, so isBarcodeWeightScanned() describes only the latest
		// scan.
		barcodeWeightScanned = false;
		if (getScreen().getContainerScanInfo() == null) {
			refuse(res.getString("msgScanContainerFirst"));
			return;
		}
		if (getScreen().isPackingNoteAlreadyScanned(code)) {
			refuse(res.getString("msgPackingNoteAlreadyScanned") + " " + code);
			return;
		}
		PackingNote pn = null;
		try {
			// A code that is not a whole number (for example "A12") makes Long.parseLong throw,
			// and it is reported as an unknown note, the same as a number with no note.
			pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNoteByNumber(Long.parseLong(code));
		} catch (NumberFormatException ex) {
			pn = null;
		} catch (Exception ex) {
			// A server failure is reported by the handler and leaves the scanned text and the
			// message as they are, with no refusal shown.
			ExceptionHandler.handle(ex);
			return;
		}
		if (pn == null) {
			refuse(res.getString("msgUnknownPackingNote") + " " + code);
			return;
		}
		long customerID = getScreen().getCustomerOfPackingNotes();
		// The check is skipped when the screen returns 0 or less, and for a note with no customer.
		// For example, with 0 any customer is accepted; with 57, a note of customer 12 is refused.
		if (customerID > 0 && pn.getCustomer() != null && pn.getCustomer().getID() != customerID) {
			refuse(res.getString("msgDifferentCustomer") + " " + code);
			return;
		}
		packingNote = pn;
		// Listeners are told before the field is emptied, so they can read the accepted note
		// through getPackingNote().
		fireStateChanged();
		getTextField().setText("");
	}

	private void refuse(String message) {
		showMessage(message);
		// Selecting the refused text means the next scan replaces it instead of being appended to
		// it.
		getTextField().selectAll();
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public boolean isBarcodeWeightScanned() {
		return barcodeWeightScanned;
	}

	public void clear() {
		super.clear();
		packingNote = null;
		barcodeWeightScanned = false;
	}
}
