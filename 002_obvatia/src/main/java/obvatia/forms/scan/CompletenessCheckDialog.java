/*
 * Outscan's variant of the completeness check dialog. It passes every argument unchanged to
 * CompletnessCheckDialog and keeps the OutScanForm that opened it. When the window has closed,
 * onFormReady hands focus back to the outscan's fields.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.Route;

import java.awt.Frame;
import java.sql.Date;

/**
 * The completeness check opened from the outscan: when its window closes, the outscan takes the
 * scans again.
 */
public class CompletenessCheckDialog extends CompletnessCheckDialog {

	private OutScanForm outScanForm;

	public CompletenessCheckDialog(OutScanForm outScanForm, Frame parent, String parentDialogCode, Customer customer,
			Department department, Route route, boolean outscanConfirmChangeCust, boolean outscanConfirmChangeDept,
			boolean outscanConfirmChangeRoute, Date routeDate, boolean enableDateSelection, boolean keepRouteDate,
			String batchNumber, int selectedStart, long processingBusinessUnitID, long processingPlantDepartmentID,
			long internalBusinessUnitID, long internalPlantDepartmentID, boolean showDialog, int plantDepartmentSelection) {
		super(parent, parentDialogCode, customer, department, route, outscanConfirmChangeCust, outscanConfirmChangeDept,
				outscanConfirmChangeRoute, routeDate, enableDateSelection, keepRouteDate, batchNumber, selectedStart,
				processingBusinessUnitID, processingPlantDepartmentID, internalBusinessUnitID, internalPlantDepartmentID, showDialog,
				plantDepartmentSelection);
		this.outScanForm = outScanForm;
	}

	/**
	 * Called from the base class's windowClosed listener, so it runs once the dialog is disposed;
	 * with no outscan form given it does nothing.
	 */
	public void onFormReady() {
		if (outScanForm != null) {
			outScanForm.setFocusFields();
		}
	}
}
