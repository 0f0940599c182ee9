/*
 * Move-up button, labelled from key btnUp and showing the Up.gif icon.
 */
package obvatia.swing.button;

/**
 * Moves the selected row up.
 */
public class JABSUpButton extends JABSButton {

	public JABSUpButton() {
		this(false);
	}

	public JABSUpButton(boolean withinToolBar) {
		super(withinToolBar, "btnUp", "Up.gif");
	}
}
