/*
 * Shared Color constants for the screens, given as RGB values; the class cannot be instantiated.
 * getFaddingBaseColor returns the same object as freshBlue.
 */
package obvatia.util;

import java.awt.Color;

/** The colours of the screens. */
public class ABSStyleProperties {

	/**
	 * Color objects cannot be changed, so one instance serves every screen.
	 */
	public static final Color NEW_RED_COLOR = new Color(231, 76, 60);
	public static final Color NEW_GREEN_COLOR = new Color(46, 204, 113);
	public static final Color NEW_YELLOW_COLOR = new Color(241, 196, 15);
	public static final Color NEW_CARROT_COLOR = new Color(230, 126, 34);
	public static final Color freshBlue = new Color(52, 152, 219);
	public static final Color tableAlternateColor = new Color(240, 244, 248);
	public static final Color tableGridColor = new Color(210, 214, 220);

	private ABSStyleProperties() {
	}

	/** The colour a fading label starts from. */
	public static Color getFaddingBaseColor() {
		return freshBlue;
	}
}
