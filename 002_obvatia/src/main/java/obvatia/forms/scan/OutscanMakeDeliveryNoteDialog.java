/*
 * Makes a delivery note from the outscan screen and, after a completed garment batch, marks the
 * outscan to open its batch selection. Everything else, the note and the completion of the batch,
 * is done by OutscanMakeDeliveryNoteForm. Only the hook run after completion and the window name
 * are added here.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.GarmentBatch;
import obvatia.util.ABSProcessListener;

import java.awt.Frame;
import java.sql.Date;

/**
 * The delivery note made from the outscan screen: once the garment batch delivered is completed
 * (garment batch sort), the outscan asks for the next garment batch when the dialog closes.
 */
public class OutscanMakeDeliveryNoteDialog extends OutscanMakeDeliveryNoteForm {

	private OutScanForm outScanForm;

	/**
	 * @param formName the name of the outscan form that opens the dialog
	 */
	public OutscanMakeDeliveryNoteDialog(OutScanForm outScanForm, Frame frame, ABSProcessListener processListener, Customer customer,
			Department department, boolean confirmDeptChange, Date date, String formName, GarmentBatch garmentBatch) {
		super(frame, processListener, customer, department, confirmDeptChange, date, garmentBatch);
		this.outScanForm = outScanForm;
		// Without a name the dialog keeps the name it already has.
		if (formName != null) {
			setName(formName);
		}
	}

	/**
	 * Runs only after actionOk has made the note and completed the garment batch.
	 */
	protected void afterGarmentBatchCompleted() {
		outScanForm.setOpenSelectBatchAfterDeliveryNote(true);
	}
}
