/*
 * Gives a screen its own top-level window. jbInit must be called after construction; it turns off
 * the default close, so the window closes only through the closing event the screen handles, and
 * it sets the icon when the resource is found; actionClose only answers whether closing may go
 * ahead, and here it always does.
 */
package obvatia.forms;

import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A window of its own for a screen (for instance an issue form opened from a grid), with the client's
 * icon. Closing it goes through the window closing event (also when a screen closes it after actionClose), so the screen
 * handles both alike.
 */
public class ABSSimpleFrame extends JFrame {

	public ABSSimpleFrame() {
		super();
	}

	/**
	 * Sets the window up: the client's icon, and closing left to the window closing event.
	 */
	public void jbInit() throws Exception {
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// A missing resource gives null, and the window then keeps the default icon.
		java.net.URL icon = getClass().getResource("/obvatia/icons/abslogo.png");
		if (icon != null) {
			setIconImage(Toolkit.getDefaultToolkit().createImage(icon));
		}
	}

	/**
	 * Whether the window may close now; the screens refuse here. The closing itself goes through the
	 * window closing event, which the screens send and handle.
	 */
	public boolean actionClose() {
		return true;
	}
}
