/*
 * Menu screen for purchase requisitions. createPresentationObject builds a JPurchaseRequisition,
 * links it back to this form and keeps it in presentation for the base panel to show. The
 * key-field and focus hooks are empty, so asking the screen to focus or enable key fields does
 * nothing.
 */
package obvatia.forms.garment;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;

import java.awt.Frame;

/**
 * The purchase requisition screen of the menu (dialog PurchaseRequisition): the requisitions,
 * aggregated requisitions and orders to approve of a stock room in JPurchaseRequisition.
 */
public class PurchaseRequisitionForm extends JDataEntryPanel {

	protected JPurchaseRequisition presentation;

	public PurchaseRequisitionForm(Frame f) {
		this(0, f);
	}

	public PurchaseRequisitionForm(int accessType, Frame f) {
		super(accessType, f, "", false);
	}

	protected JABSPresentationObject createPresentationObject() {
		presentation = new JPurchaseRequisition();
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
