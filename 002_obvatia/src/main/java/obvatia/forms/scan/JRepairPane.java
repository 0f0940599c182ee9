/*
 * Opens the repair dialog for one scanned garment of an outscan. The constructor centres it on the
 * owner, loads the repairs of that garment and prepares it for scanning, so it is ready once made
 * visible.
 */
package obvatia.forms.scan;

import obvatia.scan.JRepairPointerDialog;

import java.awt.Frame;

/**
 * Repair of a garment in the outscan of customers whose repairs are charged (batch job module):
 * the repairs of the garment show, a repair registered is charged to the customer and the
 * outscan of the garment is undone (it goes to repair); the pane then closes.
 */
public class JRepairPane extends JRepairPointerDialog {

	public JRepairPane(Frame owner, OutScanForm outScanForm, String idCode) {
		super(owner, true, outScanForm, idCode, true);
		setLocationRelativeTo(owner);
		showRepairs(idCode);
		prepareToScan();
	}
}
