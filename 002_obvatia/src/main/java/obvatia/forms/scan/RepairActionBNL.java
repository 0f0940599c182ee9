/*
 * Runs as an Action, reading the garment from the OutScanForm it was given, and does nothing when
 * no garment has been scanned yet. The form's readers are closed before the repair pane is built.
 * In the finally block they are reopened and focus returns to the scan fields, whether the pane
 * worked or failed. A failed reopen is reported, and the focus is still restored.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * F5 in the outscan with the batch job module: the repair pane of the garment scanned last, for
 * customers whose repairs are charged. The readers are closed while the pane is open.
 */
public class RepairActionBNL extends AbstractAction {

	private final OutScanForm form;

	public RepairActionBNL(OutScanForm form) {
		this.form = form;
	}

	public void actionPerformed(ActionEvent e) {
		UniqueItemScanInfo uisi = form.getUniqueItemScanInfo();
		if (uisi == null) {
			return;
		}
		try {
			form.closeComports();
			JRepairPane repairPane = new JRepairPane(form.getParentFrame(), form, uisi.getPrimaryID());
			repairPane.setVisible(true);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		} finally {
			try {
				form.openComports();
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
			form.setFocusFields();
		}
	}
}
