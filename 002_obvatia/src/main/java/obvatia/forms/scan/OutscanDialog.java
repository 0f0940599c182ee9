/*
 * Wraps the outscan form in its own dialog of a fixed size and opens the form's ports when the
 * dialog is built. The shorter constructors give no cleanroom batch and mode 1. The close button
 * goes through actionClose, which closes the ports and lets the form end its work before
 * disposing. actionCloseThis ends the form's work and disposes without closing the ports.
 * setIdCode drives the form as if a code had been read.
 */
package obvatia.forms.scan;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.forms.ors.CleanroomBatchViewDetailsDialog;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * The outscan screen in a window of its own (opened from the scans and counts, the cleanroom
 * batch details and the station programs).
 */
public class OutscanDialog extends JDialog {

	protected OutScanForm outScanForm;

	/** The cleanroom batch details the outscan was opened from, if any. */
	private CleanroomBatchViewDetailsDialog parentCleanroom;

	public OutscanDialog(Frame owner) throws Exception {
		this(owner, null);
	}

	public OutscanDialog(Frame owner, CleanroomBatch cb) throws Exception {
		// Mode 1 is the plain outscan.
		this(owner, cb, 1);
	}

	/**
	 * @param mode 1: outscan, 2: outscan per route
	 */
	public OutscanDialog(Frame owner, CleanroomBatch cb, int mode) throws Exception {
		super(owner);
		// The form gets the owner frame and the batch, and is told this dialog as its parent so it
		// can reach this window.
		outScanForm = new OutScanForm(owner, cb);
		outScanForm.setMode(mode);
		outScanForm.setParentDialog(this);
		setTitle(outScanForm.getTitle());
		// The close button is handled by the window listener, so the form can refuse the close.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionClose();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(outScanForm, BorderLayout.CENTER);
		setPreferredSize(new Dimension(1024, 740));
		pack();
		// The ports are opened after the window is built; if that fails the error is reported and
		// the dialog still opens.
		try {
			outScanForm.openComports();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Whether the window may close: the outscan releases its ports and ends its work first.
	 */
	public boolean actionsBeforeClosing() {
		// The ports are closed before the form is asked; if the form then refuses, the window
		// stays open with its ports closed.
		outScanForm.closeComports();
		return outScanForm.actionDestroy();
	}

	/**
	 * Closes the window when the outscan allows it.
	 */
	public boolean actionClose() {
		if (!actionsBeforeClosing()) {
			return false;
		}
		dispose();
		return true;
	}

	/**
	 * Closes the window from the outscan itself (back to the main form).
	 */
	public boolean actionCloseThis() {
		// Unlike actionClose, the ports are not closed here.
		if (!outScanForm.actionDestroy()) {
			return false;
		}
		dispose();
		return true;
	}

	/**
	 * Scans the ID code in the outscan as if it were read.
	 */
	public void setIdCode(String idCode) {
		// postActionEvent runs the field's action listeners as if the code had been entered, so
		// the form handles it like a scan.
		outScanForm.IDCodeField.setText(idCode);
		outScanForm.IDCodeField.postActionEvent();
	}

	public void setParentCleanroom(CleanroomBatchViewDetailsDialog parentCleanroom) {
		this.parentCleanroom = parentCleanroom;
	}

	public CleanroomBatchViewDetailsDialog getParentCleanroom() {
		return parentCleanroom;
	}
}
