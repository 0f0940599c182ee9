/*
 * Holds the constants shared by the touch-screen classes: five Dialog fonts from 14 to 24 point,
 * text field size limits that all have a height of 34 pixels, two icon names and the mutable Mode
 * flag.
 */
package obvatia.ts;

import java.awt.Dimension;
import java.awt.Font;

/**
 * Fonts, sizes and icons of the touch-screen programs, and the touch-screen mode of the workstation.
 */
public class TSSettings {

	/**
	 * 1 when a touch screen is connected to the workstation, 0 otherwise (set at start-up).
	 */
	public static int Mode = 0;

	/**
	 * Used for the frame's title label.
	 */
	public static final Font TITLE_LABEL_FONT = new Font("Dialog", Font.BOLD, 20);
	public static final Font BUTTON_FONT = new Font("Dialog", Font.BOLD, 14);
	public static final Font BUTTON_BIG_FONT = new Font("Dialog", Font.BOLD, 18);
	/**
	 * The largest font, used for the keypad's digit keys.
	 */
	public static final Font BUTTON_DIGIT_FONT = new Font("Dialog", Font.BOLD, 24);
	public static final Font TEXT_FIELD_FONT = new Font("Dialog", Font.PLAIN, 18);

	public static final Dimension MAX_TEXT_FIELD_SIZE = new Dimension(300, 34);
	public static final Dimension MIN_TEXT_FIELD_SIZE = new Dimension(120, 34);
	public static final Dimension MIN_TEXT_FIELD_SIZE_2 = new Dimension(160, 34);
	public static final Dimension TEXT_FIELD_SIZE_SHORT = new Dimension(90, 34);

	/**
	 * Icons of the sorting cabinet's confirmation mode, relative to the images folder.
	 */
	public static final String ICON_SORTEXX_CONFIRM = "SorTexxConfirm.gif";
	public static final String ICON_SORTEXX_NO_CONFIRM = "SorTexxNoConfirm.gif";

	/**
	 * No instances; only static members.
	 */
	private TSSettings() {
	}
}
