/*
 * A non-modal flag list that is opened or hidden on each scan.
 */
package obvatia.scan;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * Shows the flags of the scanned item that need no confirmation, beside the scan screen: the screen goes
 * on while it is shown.
 */
public class JMessageFlagPane extends JFlagListPane {

	public JMessageFlagPane(Frame parent, ArrayList showFlagsOptions, ArrayList flagSounds) {
		super(parent, showFlagsOptions, flagSounds, false);
		// Never takes focus, so scans keep going to the scan screen while the pane is open.
		setFocusableWindowState(false);
		pack();
	}

	/**
	 * Shows the flags (hides the pane when there are none).
	 */
	public void showFlags(ArrayList flags) {
		if (!fillFlags(flags)) {
			// Hidden when there are no flags, so the list from the previous item goes away.
			setVisible(false);
			return;
		}
		playFlagSound();
		setVisible(true);
	}
}
