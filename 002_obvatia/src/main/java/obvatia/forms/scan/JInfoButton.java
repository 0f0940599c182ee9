/*
 * A button that opens a message box with the current instruction text, and stays visible only
 * while that text is not blank.
 */
package obvatia.forms.scan;

import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows the instructions of the line being issued. The button is visible only while there is a
 * text to show.
 */
@SuppressWarnings("serial")
public class JInfoButton extends JABSButton {

	private ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	private Component parent;

	private String textToDisplay;

	public JInfoButton(Component parent) {
		super();
		this.parent = parent;
		setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/info.gif"));
		setToolTipText(res.getString("btnInfo_ToolTipText"));
		// The listener reads textToDisplay when the button is clicked, so the latest
		// setTextToDisplay call decides what is shown.
		addActionListener(ev -> JOptionPane.showMessageDialog(this.parent, textToDisplay,
				res.getString("titleInstructions"), JOptionPane.INFORMATION_MESSAGE));
	}

	/** The text the button shows; null or empty hides the button. */
	public void setTextToDisplay(String text) {
		textToDisplay = text;
		// Text that is only whitespace also hides the button.
		setVisible(text != null && text.trim().length() > 0);
	}
}
