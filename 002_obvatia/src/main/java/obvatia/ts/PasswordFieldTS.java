/*
 * Password field that uses the big touch-screen text font from TSSettings.
 */
package obvatia.ts;

import javax.swing.JPasswordField;

/**
 * Password field of the touch screens (big font).
 */
public class PasswordFieldTS extends JPasswordField {

	public PasswordFieldTS() {
		super();
		setFont(TSSettings.TEXT_FIELD_FONT);
	}
}
