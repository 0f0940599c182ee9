/*
 * Menu panel for the completeness check of scans and counts. It creates a
 * JComplenenessCheckScansAndCountsForm as its presentation object and passes the focus and
 * key-field calls on to it. The field is set only in createPresentationObject, and the delegating
 * methods rely on that call having happened.
 */
package obvatia.forms.scan;

import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryPanel;

import java.awt.Frame;

/**
 * The completeness check of scans and counts (JComplenenessCheckScansAndCountsForm) from the menu: dialog code
 * ComplenenessCheckScansAndCounts, the code the server's delivery note generation knows the screen by. The screen
 * reads and writes nothing of its own, so the panel shows no record buttons.
 */
public class ComplenenessCheckScansAndCountsForm extends JDataEntryPanel {

	private JComplenenessCheckScansAndCountsForm presentation;

	public ComplenenessCheckScansAndCountsForm(Frame f) {
		super(0, f, "", false);
		// the screen's defaults (processing business unit, packing department, dates, saved selections)
		clearAllFields();
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		presentation = new JComplenenessCheckScansAndCountsForm();
		return presentation;
	}

	public void firstKeyFieldGetFocus() {
		presentation.firstKeyFieldGetFocus();
	}

	public void enableKeyFields() {
		presentation.enableKeyFields();
	}

	/**
	 * The first modifiable field is taken to be the presentation's first key field.
	 */
	public void firstModifiableFieldGetFocus() {
		presentation.firstKeyFieldGetFocus();
	}
}
