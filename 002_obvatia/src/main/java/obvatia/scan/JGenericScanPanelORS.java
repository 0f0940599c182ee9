/*
 * Adds nothing to JGenericScanPanel; it only passes on the frame and the dialog type, and
 * subclasses supply the rest.
 */
package obvatia.scan;

import java.awt.Frame;

/**
 * Base of the scan screens of the operating-room (ORS) sets; the main window gives them the field
 * help of their dialog like the other scan screens.
 */
public abstract class JGenericScanPanelORS extends JGenericScanPanel {

	public JGenericScanPanelORS(Frame parentFrame, int dialogType) throws Exception {
		super(parentFrame, dialogType);
	}
}
