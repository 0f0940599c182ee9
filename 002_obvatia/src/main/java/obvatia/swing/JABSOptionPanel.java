/*
 * Holds static helpers that build a JOptionPane dialog, make it modal and always on top, and show
 * it. The parent component is preferred over the frame for placing the dialog.
 */
package obvatia.swing;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Option panes of the screens that stay on top of the window they belong to.
 */
public class JABSOptionPanel {

	private JABSOptionPanel() {
	}

	/**
	 * Shows a modal message over the component (or else the frame), on top of the other windows.
	 *
	 * @param messageType a message type of JOptionPane
	 */
	public static void showMessageDialogModal(Component parentComponent, Frame parentFrame, Object message, String title,
			int messageType) {
		JOptionPane pane = new JOptionPane(message, messageType);
		// If both parents are null, the dialog has no owner window.
		JDialog dialog = pane.createDialog(parentComponent != null ? parentComponent : parentFrame, title);
		dialog.setModal(true);
		dialog.setAlwaysOnTop(true);
		// The call blocks until the user closes the modal dialog.
		dialog.setVisible(true);
		// Releases the dialog's native resources once the modal call has returned.
		dialog.dispose();
	}
}
