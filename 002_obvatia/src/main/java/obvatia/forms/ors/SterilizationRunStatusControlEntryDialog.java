/*
 * Entry dialog whose form is a new JSterilizationRunStatusControl and whose title comes from
 * SterilizationRunStatusControl_Res. The given table model and two true flags are passed on to
 * JDataEntryDialog.
 */
package obvatia.forms.ors;

import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Window of a sterilization run (JSterilizationRunStatusControl), opened from the list of the
 * runs; the run is read from the rows of that list.
 */
public class SterilizationRunStatusControlEntryDialog extends JDataEntryDialog {

	private static final long serialVersionUID = 1L;

	public SterilizationRunStatusControlEntryDialog(int accessLevel, IABSTableModel tableModel) {
		super(accessLevel, tableModel, true, true);
		setTitleForm(ABSResourceBundle.getBundle("SterilizationRunStatusControl_Res").getString("titleSterilizationRun"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new JSterilizationRunStatusControl();
	}
}
