/*
 * Standard Load button, labelled from key btnLoad and showing the Load.gif icon.
 */
package obvatia.swing.button;

/**
 * Standard Load button.
 */
public class JABSLoadButton extends JABSButton {

	public JABSLoadButton() {
		this(false);
	}

	public JABSLoadButton(boolean withinToolBar) {
		super(withinToolBar, "btnLoad", "Load.gif");
	}
}
