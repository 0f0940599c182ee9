/*
 * Standard Cancel button, labelled from key btn_Cancel and showing the Cancel.gif icon.
 */
package obvatia.swing.button;

/**
 * Standard Cancel button.
 */
public class JABSCancelButton extends JABSButton {

	public JABSCancelButton() {
		this(false);
	}

	public JABSCancelButton(boolean withinToolBar) {
		super(withinToolBar, "btn_Cancel", "Cancel.gif");
	}
}
