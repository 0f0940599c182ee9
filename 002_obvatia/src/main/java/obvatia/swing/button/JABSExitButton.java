/*
 * Standard Exit button, labelled from key btnExit and showing the Exit.gif icon.
 */
package obvatia.swing.button;

/**
 * Standard Exit button (closes the screen).
 */
public class JABSExitButton extends JABSButton {

	public JABSExitButton() {
		this(false);
	}

	public JABSExitButton(boolean withinToolBar) {
		super(withinToolBar, "btnExit", "Exit.gif");
	}
}
