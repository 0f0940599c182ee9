/*
 * Text field that uses the big touch-screen text font from TSSettings.
 */
package obvatia.ts;

import javax.swing.JTextField;

/**
 * Text field of the touch screens (big font).
 */
public class TextFieldTS extends JTextField {

	public TextFieldTS() {
		super();
		setFont(TSSettings.TEXT_FIELD_FONT);
	}
}
