/*
 * F1 action that switches the frame to the count screen.
 */
package obvatia.ts.pwb;

import obvatia.ts.ActionTS;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * Shows the count screen of the outscan station (screen 3), in the mode of the scan screen.
 */
public class ActionCount extends ActionTS {

	public static final int SCREEN_COUNT = 3;

	private PWBGenericScanPanel screen;

	public ActionCount(PWBGenericScanPanel screen, String description) {
		super(description, KeyEvent.VK_F1, "/obvatia/icons/autoorder.gif");
		this.screen = screen;
	}

	public void actionPerformed(ActionEvent e) {
		// The current mode of the scan panel is passed along, so the count screen opens in the
		// same mode.
		screen.getTSParent().showScreen(SCREEN_COUNT, screen.getMode());
	}
}
