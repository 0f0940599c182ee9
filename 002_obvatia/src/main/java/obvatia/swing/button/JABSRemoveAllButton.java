/*
 * Remove-all button, labelled from key btnRemoveAll and showing the RemoveAll.gif icon.
 */
package obvatia.swing.button;

/**
 * Removes every option from the chosen ones.
 */
public class JABSRemoveAllButton extends JABSButton {

	public JABSRemoveAllButton() {
		this(false);
	}

	public JABSRemoveAllButton(boolean withinToolBar) {
		super(withinToolBar, "btnRemoveAll", "RemoveAll.gif");
	}
}
