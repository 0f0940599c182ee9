/*
 * Helpers that build a JOptionPane with explicit option buttons, show it as a modal dialog with
 * the root pane's default button cleared, and return the value the pane recorded. The button texts
 * come from the look and feel through UIManager.
 */
package obvatia.swing;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Message dialogs without a default button, so that the Enter of a bar code scanner does not answer
 * them by accident.
 */
public class SwingUtils {

	private SwingUtils() {
	}

	public static void showErrorDialogWithNoDefaultSelection(Component parent, String message, String title) {
		// The single option uses the look and feel's OK text.
		show(parent, message, title, JOptionPane.ERROR_MESSAGE, new Object[] { UIManager.getString("OptionPane.okButtonText") });
	}

	/**
	 * Asks yes or no; 0 for yes, 1 for no, -1 when the dialog was closed.
	 */
	public static int showYesNoOptionDialogWithNoDefaultSelection(Component parent, String message, String title) {
		Object[] options = { UIManager.getString("OptionPane.yesButtonText"), UIManager.getString("OptionPane.noButtonText") };
		Object answer = show(parent, message, title, JOptionPane.WARNING_MESSAGE, options);
		for (int i = 0; i < options.length; i++) {
			// The answer is the chosen option text; closing the dialog leaves a value that matches
			// neither option, which gives -1.
			if (options[i].equals(answer)) {
				return i;
			}
		}
		return JOptionPane.CLOSED_OPTION;
	}

	private static Object show(Component parent, String message, String title, int messageType, Object[] options) {
		// With an explicit option array and a null initial value, the pane's buttons are exactly
		// these options.
		JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION, null, options, null);
		JDialog dialog = pane.createDialog(parent, title);
		// Clearing the default button means Enter presses no button.
		dialog.getRootPane().setDefaultButton(null);
		dialog.setVisible(true);
		// createDialog makes a modal dialog, so setVisible returns only after it closes, and the
		// dialog is then disposed before the answer is read.
		dialog.dispose();
		return pane.getValue();
	}
}
