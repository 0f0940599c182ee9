/*
 * Menu screen for receiving the items of purchase orders. createPresentationObject builds a
 * JReceiveItemsPO, links it back to this form and keeps it in presentation for the base panel to
 * show. The key-field and focus hooks do nothing.
 */
package obvatia.forms.garment;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;

import java.awt.Frame;

/**
 * The screen of the menu that receives the items of purchase orders (dialog ReceiveItemsFromPO), in JReceiveItemsPO.
 */
public class ReceiveItemsFromPOForm extends JDataEntryPanel {

	protected JReceiveItemsPO presentation;

	public ReceiveItemsFromPOForm(Frame f) {
		this(0, f);
	}

	public ReceiveItemsFromPOForm(int accessType, Frame f) {
		super(accessType, f, "", 0, true);
	}

	protected JABSPresentationObject createPresentationObject() {
		presentation = new JReceiveItemsPO();
		presentation.setParentPresentationObject(this);
		return presentation;
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
	}
}
