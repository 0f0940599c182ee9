/*
 * Asks for the second garment of a pair in an input dialog and hands its trimmed ID code to the
 * outscan form as a scan event, just as a scanned code would be handled. Focus goes back to the
 * form's fields whether or not anything was entered.
 */
package obvatia.forms.scan;

import obvatia.scan.ScanEvent;
import obvatia.util.ABSResourceBundle;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * F7 in the outscan of cleanroom batches: the second garment of a pair is scanned (or typed) in a
 * window of its own and goes through the outscan like the garment scanned before it.
 */
public class PairScanAction extends AbstractAction {

	private final OutScanForm form;

	public PairScanAction(OutScanForm form, String name) {
		super(name);
		this.form = form;
	}

	public void actionPerformed(ActionEvent e) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("OutscanForm_Res");
		String idCode = JOptionPane.showInputDialog(form.getParentFrame(), res.getString("msgScanPair"), res.getString("btnPairScan"),
				JOptionPane.QUESTION_MESSAGE);
		// Cancel gives null and a blank entry trims to empty; both skip the scan.
		if (idCode != null && idCode.trim().length() > 0) {
			form.scanPerformed(new ScanEvent(idCode.trim(), true, null));
		}
		form.setFocusFields();
	}
}
