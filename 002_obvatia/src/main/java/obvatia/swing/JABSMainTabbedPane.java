/*
 * A top-aligned tab pane whose tabs stay on one row and scroll instead of wrapping; res holds a
 * resource bundle that clearResourceBundle drops.
 */
package obvatia.swing;

import obvatia.util.ABSResourceBundle;

import javax.swing.JTabbedPane;

/**
 * The tabs of the main window, one per open screen.
 */
public class JABSMainTabbedPane extends JTabbedPane {

	protected ABSResourceBundle res;

	public JABSMainTabbedPane() {
		super(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
	}

	/**
	 * Forgets the texts read in the old language, so they are read again in the new one.
	 */
	public void clearResourceBundle() {
		this.res = null;
	}
}
