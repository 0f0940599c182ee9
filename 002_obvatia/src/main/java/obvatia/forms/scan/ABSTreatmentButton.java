/*
 * A JABSButton that carries one TreatmentType, so a click handler can read it back with
 * getDataObject; setDataObject gives the button another treatment type when a new page is shown.
 */
package obvatia.forms.scan;

import obvatia.bl.product.TreatmentType;
import obvatia.swing.button.JABSButton;

import java.awt.Window;

/**
 * Button of the treatment dialogs that carries the treatment type it shows.
 */
public class ABSTreatmentButton extends JABSButton {

	private static final long serialVersionUID = 1L;

	/**
	 * Only this treatment type is stored, not the owner window.
	 */
	private TreatmentType dataObject;

	/**
	 * @param owner the dialog that shows the button
	 * @param dataObject the treatment type of the button (may be null until a page is shown)
	 */
	public ABSTreatmentButton(Window owner, TreatmentType dataObject) {
		super();
		this.dataObject = dataObject;
	}

	public TreatmentType getDataObject() {
		return dataObject;
	}

	public void setDataObject(TreatmentType dataObject) {
		this.dataObject = dataObject;
	}
}
