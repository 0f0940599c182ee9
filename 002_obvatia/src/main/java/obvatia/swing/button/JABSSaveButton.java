/*
 * Standard Save button, labelled from key btnSave and showing the Save.gif icon.
 */
package obvatia.swing.button;

/**
 * Standard Save button.
 */
public class JABSSaveButton extends JABSButton {

	public JABSSaveButton() {
		this(false);
	}

	public JABSSaveButton(boolean withinToolBar) {
		super(withinToolBar, "btnSave", "Save.gif");
	}
}
