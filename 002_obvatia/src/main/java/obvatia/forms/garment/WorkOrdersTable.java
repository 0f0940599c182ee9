/*
 * Lists the work orders of the current business unit and opens them in its own WorkOrderDialog
 * subclass. That subclass hands the dialog the work order access rights setting, which the table
 * reads once when it is built. Selection is always by business unit, and rows come from the
 * garment manager's getAllWorkOrders.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.WorkOrder;
import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The work orders of the current business unit (the columns of the status control); a work
 * order is added, changed and shown in WorkOrderDialog, read only where the setting
 * WORKORDERACCESSRIGHTS says so.
 */
public class WorkOrdersTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	/**
	 * Stays -1 when the setting cannot be read.
	 */
	private int workOrderAccessRights = -1;

	public WorkOrdersTable(Frame parent) {
		super(true, 111);
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrder_Res");
		}
		setTitle(res.getString("titleWorkOrders"));
		try {
			// Read only once, here, so a change to the setting shows only in a newly built table.
			workOrderAccessRights = ProxyAppServer.getInstance().getIntegerSettingValue("WORKORDERACCESSRIGHTS");
		} catch (Exception e) {
			// The failure is only logged, so the table still opens, keeping the value -1.
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
	}

	public int getWorkOrderAccessRights() {
		return workOrderAccessRights;
	}

	public void populate() {
		SelectionCriteria sc = new SelectionCriteria();
		// Only the current business unit's work orders are selected.
		sc.addCondition("businessUnit", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
		populate(sc);
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		ArrayList workOrders = ProxyAppServer.getInstance().getGarmentMgr().getAllWorkOrders(sc);
		// A null answer from the server becomes an empty list.
		return workOrders != null ? workOrders : new ArrayList();
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getGarmentMgr().genericDelete(id, WorkOrder.class);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// Inside this class WorkOrderDialog names the inner class below, not the package's class,
		// so the dialog gets this table's access rights.
		return new WorkOrderDialog(this, getAccessLevel(), tableModel);
	}

	protected IABSTableModel initTableModel() {
		return new WorkOrderStatusControlTableModel(-1);
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 100));
		tcm.addColumn(new TableColumn(2, 80));
		tcm.addColumn(new TableColumn(3, 80));
		tcm.addColumn(new TableColumn(7, 80));
		tcm.addColumn(new TableColumn(8, 180));
		tcm.addColumn(new TableColumn(15, 100));
		tcm.addColumn(new TableColumn(16, 100));
		return tcm;
	}

	/** A work order of the table, opened from the work order table. */
	public class WorkOrderDialog extends obvatia.forms.garment.WorkOrderDialog {

		public WorkOrderDialog(JABSTablePanel tablePanel, int accessLevel, IABSTableModel tableModel) {
			super(tablePanel, accessLevel, tableModel, JWorkOrder.STARTED_FROM_WO_TABLE);
		}

		public int getWorkOrderAccessRights() {
			// Returns the value the enclosing table read, so every dialog of this table sees the
			// same setting.
			return workOrderAccessRights;
		}
	}
}
