/*
 * A JABSSearchDialog with nothing of its own, made for a JABSExclusiveSearchField, with or without
 * a main frame.
 */
package obvatia.swing;

import javax.swing.JFrame;

/**
 * The dialog of a JABSExclusiveSearchField.
 */
public class JABSExclusiveSearchDialog extends JABSSearchDialog {

	public JABSExclusiveSearchDialog(JABSSearchField sf) {
		super(sf);
	}

	public JABSExclusiveSearchDialog(JABSSearchField sf, JFrame mainFrame) {
		super(sf, mainFrame);
	}
}
