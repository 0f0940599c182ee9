/*
 * Standard Modify button, labelled from key btnModify and showing the Modify.gif icon.
 */
package obvatia.swing.button;

/**
 * Standard Modify button.
 */
public class JABSModifyButton extends JABSButton {

	public JABSModifyButton() {
		this(false);
	}

	public JABSModifyButton(boolean withinToolBar) {
		super(withinToolBar, "btnModify", "Modify.gif");
	}
}
