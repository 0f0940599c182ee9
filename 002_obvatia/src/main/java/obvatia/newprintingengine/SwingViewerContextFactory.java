/*
 * Supplies the look of the report preview window. A subclass overrides these two methods to change
 * the font and the button size.
 */
package obvatia.newprintingengine;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.UIManager;

/**
 * How the report preview window looks: the font of its list and buttons and the size of its
 * buttons. The client uses this one; a station program sets one of its own (larger, for touch).
 */
public class SwingViewerContextFactory {

	/** Font of the list and the buttons of the preview. */
	public Font getFont() {
		// Follows the current look and feel's button font, so it changes with UIManager settings.
		return UIManager.getFont("Button.font");
	}

	/** Size of the buttons of the preview, null for their natural size. */
	public Dimension getButtonSize() {
		return null;
	}
}
