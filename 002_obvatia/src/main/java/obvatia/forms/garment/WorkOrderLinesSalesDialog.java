/*
 * Edits one sales-order line in a new JWorkOrderLine and is attached to the WorkOrderLinesTable
 * that opened it. It matches WorkOrderLinesCreditNoteDialog except for its title.
 */
package obvatia.forms.garment;

import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Adds, changes and shows one line of a sales note (work order of type 4) in JWorkOrderLine.
 */
public class WorkOrderLinesSalesDialog extends JDataEntryDialog {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	public WorkOrderLinesSalesDialog(WorkOrderLinesTable table, int accessLevel, IABSTableModel tableModel) {
		super(accessLevel, tableModel, true);
		// The table panel is stored so that the base dialog works with the table that opened it.
		this.tablePanel = table;
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrder_Res");
		}
		setTitleForm(res.getString("titleSalesOrderLine"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new JWorkOrderLine();
	}
}
