/*
 * A JLabel whose visibility also obeys an access right: while accessRights is 2, setVisible hides
 * it whatever is passed.
 */
package obvatia.swing;

import javax.swing.JLabel;

/**
 * Label of the data-entry screens.
 */
public class JABSLabel extends JLabel {

	public JABSLabel() {
		super();
	}

	public JABSLabel(String text) {
		super(text);
	}

	protected Integer accessRights;

	/**
	 * Access right of the user for the field of the label: 2 hides the label.
	 */
	public void setAccessRights(Integer accessRights) {
		// Calling setVisible(isVisible()) applies the rule at once; a label hidden this way stays
		// hidden after the right changes, until setVisible(true) is called.
		this.accessRights = accessRights;
		this.setVisible(this.isVisible());
	}

	@Override
	public void setVisible(boolean visible) {
		if (this.accessRights != null) {
			visible = visible && this.accessRights.intValue() != 2;
		}
		super.setVisible(visible);
	}
}
