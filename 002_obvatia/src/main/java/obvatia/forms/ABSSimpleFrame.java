package obvatia.forms;

import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A window of its own for a screen (for instance an issue form opened from a grid), with the client's
 * icon. Closing it, by the window or by actionClose, goes through the window closing event, so the screen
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
		java.net.URL icon = getClass().getResource("/obvatia/icons/abslogo.png");
		if (icon != null) {
			setIconImage(Toolkit.getDefaultToolkit().createImage(icon));
		}
	}

	/**
	 * Closes the window as if the user closed it.
	 */
	public void actionClose() {
		processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}
}
