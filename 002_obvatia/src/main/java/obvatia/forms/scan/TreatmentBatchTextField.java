/*
 * Plain JABSTextField whose font is set to ABSScanSettings.IDCODE_FONT when it is made.
 */
package obvatia.forms.scan;

import obvatia.scan.ABSScanSettings;
import obvatia.swing.JABSTextField;

import java.awt.Window;

/**
 * Text field of the treatment batch dialog, in the font of the labels beside it.
 */
public class TreatmentBatchTextField extends JABSTextField {

	private static final long serialVersionUID = 1L;

	/**
	 * @param owner the dialog that shows the field
	 */
	public TreatmentBatchTextField(Window owner) {
		super();
		// This is set after the superclass constructor has run, so it replaces whatever font that
		// constructor gave the field.
		setFont(ABSScanSettings.IDCODE_FONT);
	}
}
