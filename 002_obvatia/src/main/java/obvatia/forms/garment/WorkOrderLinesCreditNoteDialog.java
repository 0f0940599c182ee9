/*
 * Edits one credit-note line in a new JWorkOrderLine and is attached to the WorkOrderLinesTable
 * that opened it. It matches WorkOrderLinesSalesDialog except for its title.
 */
package obvatia.forms.garment;

import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Adds, changes and shows one line of a credit note (work order of type 5) in JWorkOrderLine.
 */
public class WorkOrderLinesCreditNoteDialog extends JDataEntryDialog {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	public WorkOrderLinesCreditNoteDialog(WorkOrderLinesTable table, int accessLevel, IABSTableModel tableModel) {
		super(accessLevel, tableModel, true);
		// The table panel is stored so that the base dialog works with the table that opened it.
		this.tablePanel = table;
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrder_Res");
		}
		setTitleForm(res.getString("titleCreditNoteLine"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new JWorkOrderLine();
	}
}
