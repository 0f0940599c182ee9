/*
 * Opens the repair-pointer dialog for one ID code, centres it on the owner and fills in that
 * code's repairs.
 */
package obvatia.forms.scan;

import obvatia.scan.JRepairPointerDialog;

import java.awt.Frame;

/**
 * The repair pointers of a garment, shown only (no repairs are registered).
 */
public class RepairPointerShowDialog extends JRepairPointerDialog {

	public RepairPointerShowDialog(Frame owner, String idCode) {
		super(owner, false, (String) null, idCode);
		setLocationRelativeTo(owner);
		showRepairs(idCode);
	}
}
