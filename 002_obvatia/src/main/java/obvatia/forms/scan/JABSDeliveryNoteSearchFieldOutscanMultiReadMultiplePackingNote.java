/*
 * A delivery note search field for the multi-read shipment screen. When its dialog ends without a
 * chosen note, it returns focus to where the shipment screen expects the next scan.
 */
package obvatia.forms.scan;

import obvatia.forms.delivery.JABSDeliveryNoteSearchField;

/**
 * Delivery note field of the multi-read shipment, in which the delivery notes of a bulk are
 * entered one after another. When its search dialog is closed without a note, the focus goes
 * back where the shipment screen wants the next scan (the container field when containers are
 * scanned, else this field).
 */
public class JABSDeliveryNoteSearchFieldOutscanMultiReadMultiplePackingNote extends JABSDeliveryNoteSearchField {

	private static final long serialVersionUID = 1L;

	private final JMultiReadShipment shipmentScreen;

	public JABSDeliveryNoteSearchFieldOutscanMultiReadMultiplePackingNote(JMultiReadShipment shipmentScreen) {
		super();
		this.shipmentScreen = shipmentScreen;
	}

	public void openSearchDialog() {
		super.openSearchDialog();
		// If a note was chosen, focus is left where the search put it; only an empty result calls
		// focusFields.
		if (getSelectedNote() == null) {
			shipmentScreen.focusFields();
		}
	}
}
