package obvatia.swing;

import javax.swing.JLabel;

/**
 * Label of the data-entry screens.
 */
public class JABSLabel extends JLabel {

	public JABSLabel() {
		super();
	}

	public JABSLabel(String text) {
		super(text);
	}
}
