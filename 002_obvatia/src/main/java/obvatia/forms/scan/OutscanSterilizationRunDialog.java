/*
 * Opens the sterilization run dialog of a cleanroom batch and tells it which outscan form it
 * belongs to; all the work is done by the parent dialog.
 */
package obvatia.forms.scan;

import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.forms.ors.SterilizationRunEntryCleanroomBatchDialog;

/**
 * The sterilization run of the cleanroom batch, opened from the outscan: the charge entered is
 * shown on the outscan.
 */
public class OutscanSterilizationRunDialog extends SterilizationRunEntryCleanroomBatchDialog {

	public OutscanSterilizationRunDialog(OutScanForm outScanForm, long cleanroomBatchID, DTOCleanroomBatchDetails cleanroomBatchDetailsDto,
			boolean redisplaySterilizationForCurrentProduct) {
		super(cleanroomBatchID, cleanroomBatchDetailsDto, redisplaySterilizationForCurrentProduct);
		// The outscan form is handed to the dialog only after the parent constructor has run.
		setOutscanform(outScanForm);
	}
}
