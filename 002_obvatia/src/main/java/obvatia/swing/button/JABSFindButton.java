/*
 * Standard Find button, labelled from key btnFind and showing the find.gif icon.
 */
package obvatia.swing.button;

/**
 * Standard Find button.
 */
public class JABSFindButton extends JABSButton {

	public JABSFindButton() {
		this(false);
	}

	public JABSFindButton(boolean withinToolBar) {
		super(withinToolBar, "btnFind", "find.gif");
	}
}
