/*
 * Remark field whose dialog marks the wearer as changed only when the text after the dialog
 * differs from the text before, counting null before and text after as a change.
 */
package obvatia.forms.garment;

import obvatia.swing.JABSRemarkExternalField;

import java.awt.Component;

/** The remark of the wearer: a remark changed in its dialog changes the wearer. */
class JWearer$10 extends JABSRemarkExternalField {

	private final JWearer wearer;

	JWearer$10(JWearer wearer, Component parent) {
		super(parent);
		this.wearer = wearer;
	}

	public void openDialog() {
		String before = getText();
		super.openDialog();
		String after = getText();
		if (before == null ? after != null : !before.equals(after)) {
			wearer.somethingChanged();
		}
	}
}
