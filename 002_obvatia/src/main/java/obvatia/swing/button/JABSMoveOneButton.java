/*
 * Move-one button, labelled from key btnMoveOne and showing the MoveOne.gif icon.
 */
package obvatia.swing.button;

/**
 * Moves the selected option to the chosen ones.
 */
public class JABSMoveOneButton extends JABSButton {

	public JABSMoveOneButton() {
		this(false);
	}

	public JABSMoveOneButton(boolean withinToolBar) {
		super(withinToolBar, "btnMoveOne", "MoveOne.gif");
	}
}
