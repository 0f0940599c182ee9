/*
 * Holds a title and a message; showMessage opens a modal information box owned by whichever window
 * is active at that moment, which may be none.
 */
package obvatia.swing;

import javax.swing.JOptionPane;

/**
 * An information message with a title, shown on request over the active window.
 */
public class JABSInfoBox {

	private String title;
	private String message;

	public JABSInfoBox(String title, String message) {
		this.title = title;
		this.message = message;
	}

	/**
	 * Shows the message and waits until it is closed.
	 */
	public void showMessage() {
		java.awt.Window owner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		JOptionPane.showMessageDialog(owner, message, title, JOptionPane.INFORMATION_MESSAGE);
	}
}
