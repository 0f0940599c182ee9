/*
 * Holds the CGP frame's minimum window size and copies the TSSettings fonts into the Swing
 * UIManager defaults.
 */
package obvatia.ts.cgp;

import obvatia.ts.TSSettings;

import java.awt.Dimension;

import javax.swing.UIManager;

/**
 * Look of the frame MainApplicationCGP: its smallest window size and the touch-screen fonts of the
 * Swing components.
 */
public class TSSettingsCGP {

	public static final Dimension DIM_MINIMUM_WINDOW = new Dimension(800, 600);

	private TSSettingsCGP() {
	}

	/**
	 * Puts the touch-screen fonts into the Swing defaults (before any component is made).
	 */
	public static void initUI() {
		// Components read these defaults when their UI is installed, so a component made before
		// initUI keeps the old font. Buttons, toggle buttons and labels get the 14-point font,
		// fields and tables the 18-point text font, and option panes the 18-point bold font.
		UIManager.put("Button.font", TSSettings.BUTTON_FONT);
		UIManager.put("ToggleButton.font", TSSettings.BUTTON_FONT);
		UIManager.put("Label.font", TSSettings.BUTTON_FONT);
		UIManager.put("TextField.font", TSSettings.TEXT_FIELD_FONT);
		UIManager.put("PasswordField.font", TSSettings.TEXT_FIELD_FONT);
		UIManager.put("OptionPane.messageFont", TSSettings.BUTTON_BIG_FONT);
		UIManager.put("OptionPane.buttonFont", TSSettings.BUTTON_BIG_FONT);
		UIManager.put("Table.font", TSSettings.TEXT_FIELD_FONT);
	}
}
