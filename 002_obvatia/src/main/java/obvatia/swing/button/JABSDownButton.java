/*
 * Move-down button, labelled from key btnDown and showing the Down.gif icon.
 */
package obvatia.swing.button;

/**
 * Moves the selected row down.
 */
public class JABSDownButton extends JABSButton {

	public JABSDownButton() {
		this(false);
	}

	public JABSDownButton(boolean withinToolBar) {
		super(withinToolBar, "btnDown", "Down.gif");
	}
}
