/*
 * Standard Add button, labelled from key btnAdd and showing the Add.gif icon.
 */
package obvatia.swing.button;

/**
 * Standard Add button.
 */
public class JABSAddButton extends JABSButton {

	public JABSAddButton() {
		this(false);
	}

	public JABSAddButton(boolean withinToolBar) {
		super(withinToolBar, "btnAdd", "Add.gif");
	}
}
