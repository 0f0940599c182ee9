/*
 * Hosts JORPackStatusControl as the panel's presentation object. It is made in
 * createPresentationObject, filled with defaults once the panel is built, and asked to save its
 * selections when the panel is destroyed.
 */
package obvatia.forms.ors;

import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryPanel;

import java.awt.Frame;

/**
 * The OR pack status control (JORPackStatusControl) from the menu: its labels, packs and customers are searched and
 * shown; the screen writes nothing of its own, so the panel shows no record buttons.
 */
public class ORPackStatusControlForm extends JDataEntryPanel {

	private JORPackStatusControl presentation;

	public ORPackStatusControlForm(Frame f) {
		super(0, f, "", false);
		// the business units, the customer fields' filters and the selections saved at the last close
		presentation.initDefaults();
	}

	public boolean actionDestroy() {
		// Saved before the panel is torn down, so that initDefaults can restore them at the next
		// opening.
		presentation.saveSelections();
		return super.actionDestroy();
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		presentation = new JORPackStatusControl();
		return presentation;
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
		presentation.enableKeyFields();
	}

	public void firstModifiableFieldGetFocus() {
	}
}
