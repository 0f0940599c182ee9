/*
 * Standard Delete button, labelled from key btnDelete and showing the Delete.gif icon.
 */
package obvatia.swing.button;

/**
 * Standard Delete button.
 */
public class JABSDeleteButton extends JABSButton {

	public JABSDeleteButton() {
		this(false);
	}

	public JABSDeleteButton(boolean withinToolBar) {
		super(withinToolBar, "btnDelete", "Delete.gif");
	}
}
