/*
 * Remove-one button, labelled from key btnRemoveOne and showing the RemoveOne.gif icon.
 */
package obvatia.swing.button;

/**
 * Removes the selected option from the chosen ones.
 */
public class JABSRemoveOneButton extends JABSButton {

	public JABSRemoveOneButton() {
		this(false);
	}

	public JABSRemoveOneButton(boolean withinToolBar) {
		super(withinToolBar, "btnRemoveOne", "RemoveOne.gif");
	}
}
