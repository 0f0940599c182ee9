/*
 * Opens the inscan form in its own window tied to one cleanroom batch. The constructor records the
 * batch number in the workstation settings, builds the form, opens its ports and switches the
 * server's scan mode to that batch. Closing runs the steps in reverse through actionClose and
 * actionCloseThis.
 */
package obvatia.forms.scan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * The inscan screen in a window of its own, opened from a cleanroom batch: while it is open the
 * items scanned in go into that batch (its number is the cleanroom batch of the workstation).
 */
public class CleanRoomBatchInscanDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private InScanForm inScanForm;

	public CleanRoomBatchInscanDialog(Frame owner, CleanroomBatch cleanroomBatch) throws Exception {
		super(owner);
		// The batch number is set before the InScanForm is built, so the setting is already in
		// place while the form is constructed.
		ABSSettings.setCleanroomBatchNumber(String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()));
		inScanForm = new InScanForm(owner);
		setTitle(inScanForm.getTitle() + " - " + ABSResourceBundle.getBundle("CleanroomBatch_Res").getString("lblBatch")
				+ " " + cleanroomBatch.getCleanRoomBatchNumber());
		// The window's close button does not dispose the dialog itself; it goes through
		// actionClose, so the inscan can refuse to close and the workstation settings are reset
		// only when it agrees.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionClose();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(inScanForm, BorderLayout.CENTER);
		setPreferredSize(new Dimension(1024, 740));
		pack();
		setLocationRelativeTo(owner);
		// A failure to open the ports or set the scan mode is reported, but the window is still
		// built and returned.
		try {
			inScanForm.openComports();
			// the scans of this window go into the batch (cleanroom batch mode of the scan procedures)
			ProxyAppServer.getInstance().getScanMgr().setScanMode(5, String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Closes the window when the inscan allows it: the ports are released and the workstation has
	 * no cleanroom batch any more.
	 */
	public boolean actionClose() {
		inScanForm.closeComports();
		return actionCloseThis();
	}

	/**
	 * Closes the window from its cleanroom batch screen (which is closing).
	 */
	public boolean actionCloseThis() {
		// When the inscan refuses, nothing is undone: the window, the batch number setting and the
		// scan mode all stay as they are.
		if (!inScanForm.actionDestroy()) {
			return false;
		}
		ABSSettings.setCleanroomBatchNumber(null);
		// A failure to reset the scan mode is reported but does not stop the window from closing.
		try {
			ProxyAppServer.getInstance().getScanMgr().setScanMode(0, null);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		dispose();
		return true;
	}
}
