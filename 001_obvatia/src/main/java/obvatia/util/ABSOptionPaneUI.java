/*
 * Option pane look that enlarges the font by half and gives all buttons the same width. Swing
 * calls the static createUI when this class is registered as OptionPaneUI in UIManager.
 */
package obvatia.util;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

/**
 * The look of the message boxes on the touch-screen stations (set by UIManager "OptionPaneUI"):
 * larger text and buttons, so they can be read and pressed on a touch screen.
 */
public class ABSOptionPaneUI extends BasicOptionPaneUI {

	public static ComponentUI createUI(JComponent c) {
		return new ABSOptionPaneUI();
	}

	@Override
	protected void installDefaults() {
		super.installDefaults();
		// The font comes from UIManager first and from the pane otherwise; with neither, the pane
		// keeps its defaults. A 12-point font becomes 18 points.
		Font f = UIManager.getFont("OptionPane.font");
		if (f == null)
			f = optionPane.getFont();
		if (f != null)
			optionPane.setFont(f.deriveFont(f.getSize2D() * 1.5f));
	}

	@Override
	protected boolean getSizeButtonsToSameWidth() {
		return true;
	}
}
