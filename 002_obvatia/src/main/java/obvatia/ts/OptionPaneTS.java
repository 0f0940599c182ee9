/*
 * Provides static helpers that build a JOptionPane, give every component inside it the big button
 * font and show it as a modal dialog. show returns the pane's raw value, and toIndex turns that
 * value into an option index or CLOSED_OPTION.
 */
package obvatia.ts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Message and question dialogs of the touch screens: the JOptionPane dialogs in the big touch-screen font.
 */
public class OptionPaneTS {

	/**
	 * No instances; every method is static.
	 */
	private OptionPaneTS() {
	}

	public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
		JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION);
		show(pane, parent, title);
	}

	/**
	 * @return the index of the chosen option (JOptionPane.YES_OPTION, ...), JOptionPane.CLOSED_OPTION when
	 *         the dialog was closed
	 */
	public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
		JOptionPane pane = new JOptionPane(message, messageType, optionType);
		return toIndex(pane, show(pane, parent, title), null);
	}

	/**
	 * @param options
	 *            the texts of the buttons; null for the buttons of the option type
	 * @return the index of the chosen option, JOptionPane.CLOSED_OPTION when the dialog was closed
	 */
	public static int showOptionsDialog(Component parent, Object message, String title, int optionType, int messageType,
			Object[] options) {
		// The first custom option is the initial selection; with null options the pane shows the
		// buttons of the option type.
		JOptionPane pane = new JOptionPane(message, messageType, optionType, null, options, options == null ? null : options[0]);
		return toIndex(pane, show(pane, parent, title), options);
	}

	private static Object show(JOptionPane pane, Component parent, String title) {
		// The font is set before createDialog, so the dialog is sized for the bigger text.
		setFont(pane, TSSettings.BUTTON_BIG_FONT);
		JDialog dialog = pane.createDialog(parent, title);
		// Blocks until the user answers, because createDialog makes a modal dialog.
		dialog.setVisible(true);
		dialog.dispose();
		return pane.getValue();
	}

	private static int toIndex(JOptionPane pane, Object value, Object[] options) {
		// A null value is treated as a closed dialog.
		if (value == null) {
			return JOptionPane.CLOSED_OPTION;
		}
		if (options == null) {
			// Without custom options the value is the Integer of the pressed button, for example
			// YES_OPTION, which is 0.
			return (value instanceof Integer) ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
		}
		for (int i = 0; i < options.length; i++) {
			// With custom options the value is the chosen object and its position is returned: for
			// options {"A","B"}, pressing "B" gives 1.
			if (options[i].equals(value)) {
				return i;
			}
		}
		return JOptionPane.CLOSED_OPTION;
	}

	private static void setFont(Container c, Font font) {
		for (Component child : c.getComponents()) {
			if (child instanceof JComponent) {
				child.setFont(font);
			}
			// Recurses into every container, since the buttons sit in nested panels.
			if (child instanceof Container) {
				setFont((Container) child, font);
			}
		}
	}
}
