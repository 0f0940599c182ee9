/*
 * A string field that owns an optional label. The constructor gives the label its caption from the
 * Product_Res bundle and links it to the field, and the visibility and enabled overrides pass each
 * change on to the label.
 */
package obvatia.swing;

import obvatia.util.ABSResourceBundle;

import javax.swing.JLabel;

/**
 * The field of the legacy code of an entity (its code in the system used before), with its label: the
 * label gets the caption and follows the field when it is shown, hidden or enabled.
 */
public class JABSLegacyCodeTextField extends JABSStringTextField {

	private JLabel label;

	public JABSLegacyCodeTextField(JLabel label) {
		super();
		this.label = label;
		// A null label is allowed; every label step is then skipped.
		if (label != null) {
			label.setText(ABSResourceBundle.getBundle("Product_Res").getString("lblLegacyCode"));
			label.setLabelFor(this);
		}
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (label != null) {
			label.setVisible(visible);
		}
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (label != null) {
			label.setEnabled(enabled);
		}
	}
}
