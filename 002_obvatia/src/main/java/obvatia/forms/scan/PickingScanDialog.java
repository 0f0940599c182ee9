/*
 * Hosts a picking scan form in a dialog, gives it the access level and the pick list, and opens
 * its ports. Closing the window goes through actionClose, which closes the ports, lets the form
 * release the pick list and disposes the dialog only if the form agrees. The constructor does not
 * show the dialog.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.PickList;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * The picking scan in a window of its own, opened from the pick list status control for the pick
 * list selected there.
 */
public class PickingScanDialog extends JDialog {

	protected PickingScanForm pickingScanForm;

	public PickingScanDialog(Frame owner, PickList pickList, int accessLevel) throws Exception {
		super(owner);
		pickingScanForm = new PickingScanForm(owner);
		pickingScanForm.setAccessLevel(accessLevel);
		setTitle(pickingScanForm.getTitle());
		// The window's close button is routed to actionClose so that the form can refuse and keep
		// the dialog open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionClose();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pickingScanForm, BorderLayout.CENTER);
		setPreferredSize(new Dimension(1024, 740));
		pack();
		pickingScanForm.setPickList(pickList);
		// A port that fails to open is reported, and the dialog is still built with the pick list
		// already chosen.
		try {
			pickingScanForm.openComports();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Ends the scan: the ports are closed and the pick list is released.
	 */
	public boolean actionDestroy() {
		pickingScanForm.closeComports();
		return pickingScanForm.actionDestroy();
	}

	/**
	 * Closes the window when the scan allows it.
	 */
	public boolean actionClose() {
		if (!actionDestroy()) {
			return false;
		}
		dispose();
		return true;
	}
}
