/*
 * A delivery note search field for the multi-read outscan screen. It closes that screen's scanner
 * ports while the search dialog is open and opens them again afterwards.
 */
package obvatia.forms.scan;

import obvatia.forms.delivery.JABSDeliveryNoteSearchField;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

/**
 * Delivery note field of the multi-read outscan by delivery note. While its search dialog is
 * open the scanner ports of the screen are closed, so that tags read meanwhile do not reach the
 * screen; they are opened again when the dialog is closed.
 */
public class JABSDeliveryNoteSearchFieldOutscanMultiRead extends JABSDeliveryNoteSearchField {

	private static final long serialVersionUID = 1L;

	private final JOutscanMultiReadDeliveryNote outscanScreen;

	public JABSDeliveryNoteSearchFieldOutscanMultiRead(JOutscanMultiReadDeliveryNote outscanScreen) {
		super();
		this.outscanScreen = outscanScreen;
	}

	public void openSearchDialog() {
		// with socket protocol 4 the screen has no ports of its own
		boolean ports = ABSSettings.getWorkstationSettings() != null && ABSSettings.getWorkstationSettings().getSocketProtocol() != 4;
		// The ports are closed only when workstation settings exist and the socket protocol is not
		// 4; otherwise neither close nor reopen happens.
		if (ports) {
			outscanScreen.closeComports();
		}
		try {
			super.openSearchDialog();
		} finally {
			if (ports) {
				try {
					outscanScreen.openComports();
				} catch (Exception e) {
					// A failed reopen is only logged, so the search itself is not reported as
					// failed.
					ExceptionHandler.addToLog("Could not open com ports " + e.getMessage());
				}
			}
		}
	}
}
