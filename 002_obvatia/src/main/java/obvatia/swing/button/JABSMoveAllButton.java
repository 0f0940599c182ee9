/*
 * Move-all button, labelled from key btnMoveAll and showing the MoveAll.gif icon.
 */
package obvatia.swing.button;

/**
 * Moves every option to the chosen ones.
 */
public class JABSMoveAllButton extends JABSButton {

	public JABSMoveAllButton() {
		this(false);
	}

	public JABSMoveAllButton(boolean withinToolBar) {
		super(withinToolBar, "btnMoveAll", "MoveAll.gif");
	}
}
