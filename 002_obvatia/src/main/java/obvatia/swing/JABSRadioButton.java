package obvatia.swing;

import javax.swing.JRadioButton;

/**
 * Radio button of the data-entry screens.
 */
public class JABSRadioButton extends JRadioButton {

	public JABSRadioButton() {
		super();
	}

	public JABSRadioButton(String text) {
		super(text);
	}
}
