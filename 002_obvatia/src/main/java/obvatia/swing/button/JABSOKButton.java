/*
 * Standard OK button, labelled from key btnOK and showing the Ok.gif icon.
 */
package obvatia.swing.button;

/**
 * Standard OK button.
 */
public class JABSOKButton extends JABSButton {

	public JABSOKButton() {
		this(false);
	}

	public JABSOKButton(boolean withinToolBar) {
		super(withinToolBar, "btnOK", "Ok.gif");
	}
}
