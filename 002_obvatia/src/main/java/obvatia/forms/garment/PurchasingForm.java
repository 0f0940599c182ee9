/*
 * Menu screen for purchasing. createPresentationObject builds a JPurchasing, links it back to this
 * form and keeps it in presentation for the base panel to show. The key-field and focus hooks do
 * nothing.
 */
package obvatia.forms.garment;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;

import java.awt.Frame;

/**
 * The purchasing screen of the menu (dialog Purchasing): the purchase orders in JPurchasing.
 */
public class PurchasingForm extends JDataEntryPanel {

	protected JPurchasing presentation;

	public PurchasingForm(Frame f) {
		this(0, f);
	}

	public PurchasingForm(int accessType, Frame f) {
		super(accessType, f, "", 0, true);
	}

	protected JABSPresentationObject createPresentationObject() {
		presentation = new JPurchasing();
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
