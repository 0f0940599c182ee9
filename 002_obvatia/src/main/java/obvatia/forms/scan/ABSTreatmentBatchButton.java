/*
 * A JABSButton that carries one CleanroomBatch, so a click handler can read the batch back with
 * getDataObject; setDataObject gives the button another batch when a new page is shown.
 */
package obvatia.forms.scan;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.swing.button.JABSButton;

import java.awt.Window;

/**
 * Button of the batch selection dialog that carries the cleanroom batch it shows.
 */
public class ABSTreatmentBatchButton extends JABSButton {

	private static final long serialVersionUID = 1L;

	/**
	 * The owner passed to the constructor is not stored; only this batch is.
	 */
	private CleanroomBatch dataObject;

	/**
	 * @param owner the dialog that shows the button
	 * @param dataObject the batch of the button (may be null until a page is shown)
	 */
	public ABSTreatmentBatchButton(Window owner, CleanroomBatch dataObject) {
		super();
		this.dataObject = dataObject;
	}

	public CleanroomBatch getDataObject() {
		return dataObject;
	}

	public void setDataObject(CleanroomBatch dataObject) {
		this.dataObject = dataObject;
	}
}
