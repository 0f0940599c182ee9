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
