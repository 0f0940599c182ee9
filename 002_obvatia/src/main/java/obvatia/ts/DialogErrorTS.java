/*
 * Builds one message text and shows it through OptionPaneTS as an error.
 */
package obvatia.ts;

import obvatia.util.IABSDialogError;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Error dialog of the touch-screen programs: the message in the big touch-screen font, the details below
 * it.
 */
public class DialogErrorTS implements IABSDialogError {

	public void showError(Component parent, String message, String details) {
		String text = message;
		// Details are added only when they say something new; a null message leaves the details on
		// their own.
		if (details != null && !details.equals("") && !details.equals(message)) {
			text = (message == null ? "" : message + "\n\n") + details;
		}
		OptionPaneTS.showMessageDialog(parent, text, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
