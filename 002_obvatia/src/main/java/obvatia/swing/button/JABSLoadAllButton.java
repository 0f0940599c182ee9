/*
 * Standard Load all button, labelled from key btnLoadAll and showing the LoadAll.gif icon.
 */
package obvatia.swing.button;

/**
 * Standard Load all button.
 */
public class JABSLoadAllButton extends JABSButton {

	public JABSLoadAllButton() {
		this(false);
	}

	public JABSLoadAllButton(boolean withinToolBar) {
		super(withinToolBar, "btnLoadAll", "LoadAll.gif");
	}
}
