/*
 * F9 action that opens the modal completeness dialog over the scan panel's parent frame, and
 * returns the focus to the ID code field when the dialog is disposed.
 */
package obvatia.ts.pwb;

import obvatia.ts.ActionTS;
import obvatia.util.ABSResourceBundle;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;

/**
 * Shows the completeness of the clients of the batch.
 */
public class ActionCompletness extends ActionTS {

	private PWBGenericScanPanel screen;

	public ActionCompletness(PWBGenericScanPanel screen) {
		super(ABSResourceBundle.getBundle("TSPWB_Res").getString("Completeness"), KeyEvent.VK_F9,
				"/obvatia/ts/icons/completeness.gif");
		this.screen = screen;
	}

	public void actionPerformed(ActionEvent e) {
		// The cast needs the panel's parent to be a JFrame, otherwise a ClassCastException is
		// thrown here.
		CompletenessDialog dlg = new CompletenessDialog((JFrame) screen.getTSParent()) {
			public void dispose() {
				super.dispose();
				screen.IDCodeField.requestFocus();
			}
		};
		// The dialog is modal, so this call returns only after the dialog is closed.
		dlg.setVisible(true);
	}
}
