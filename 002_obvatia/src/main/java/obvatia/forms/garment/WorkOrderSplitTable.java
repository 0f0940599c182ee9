/*
 * Lists the work orders split off a work order, using the status control table model, and opens
 * any of them in WorkOrderDialog with the split start mode. Rows come only from populate, which
 * hands the given list to the panel as it is, with no server query of its own.
 */
package obvatia.forms.garment;

import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.util.ABSResourceBundle;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The work orders split off a work order (tab of JWorkOrder for work orders of type 4); a split
 * order is shown read only in WorkOrderDialog.
 */
public class WorkOrderSplitTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	public WorkOrderSplitTable(JWorkOrder parent) {
		super(false, 0);
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrder_Res");
		}
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setTitle(res.getString("titleSplitOrders"));
	}

	/** Shows the rows given. */
	public void populate(java.util.ArrayList rows) {
		populateRows(rows);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// Access level 1 is passed whatever the panel's own level is.
		return new WorkOrderDialog(this, 1, tableModel, JWorkOrder.STARTED_FROM_WO_SPLIT);
	}

	protected IABSTableModel initTableModel() {
		return new WorkOrderStatusControlTableModel(-1);
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// TableColumn takes the model column index, then the width, so only these six model
		// columns are shown, in this order.
		tcm.addColumn(new TableColumn(0, 90));
		tcm.addColumn(new TableColumn(1, 100));
		tcm.addColumn(new TableColumn(2, 90));
		tcm.addColumn(new TableColumn(3, 90));
		tcm.addColumn(new TableColumn(15, 120));
		tcm.addColumn(new TableColumn(27, 200));
		return tcm;
	}
}
