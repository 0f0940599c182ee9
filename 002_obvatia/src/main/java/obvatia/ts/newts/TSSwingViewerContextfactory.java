/*
 * Replaces the viewer's font with the big touch-screen font and its buttons with 140 x 60 ones, so
 * the report preview can be used by touch.
 */
package obvatia.ts.newts;

import java.awt.Dimension;
import java.awt.Font;

import obvatia.newprintingengine.SwingViewerContextFactory;
import obvatia.ts.TSSettings;

/**
 * The report preview of the touch-screen station: large fonts and buttons.
 */
public class TSSwingViewerContextfactory extends SwingViewerContextFactory {

	public Font getFont() {
		return TSSettings.BUTTON_BIG_FONT;
	}

	public Dimension getButtonSize() {
		return new Dimension(140, 60);
	}
}
