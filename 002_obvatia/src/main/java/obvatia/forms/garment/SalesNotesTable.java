/*
 * Table panel listing the work orders for one tab of JMaintainSalesNotes, with widths set for nine
 * of the model's columns. populate asks the parent form for that tab's criteria; it clears the
 * table when there are none and otherwise loads rows through the garment manager. Deleting removes
 * a WorkOrder by ID. Adding or editing opens the nested WorkOrderDialog, which shows a JSalesOrder
 * started from the sales notes and tells it which tab it came from.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.WorkOrder;
import obvatia.models.garment.SalesNotesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The sales and credit notes of one tab of JMaintainSalesNotes (rows DTOWorkOrderSalesNotesTable);
 * a note is added, changed and shown in WorkOrderDialog (JSalesOrder started from the sales notes).
 */
public class SalesNotesTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainSalesNotes_Res");

	public SalesNotesTable(JMaintainSalesNotes parent) {
		super(false, 111);
		// The bundle must be present before the title is read from it below.
		if (res == null) {
			res = ABSResourceBundle.getBundle("MaintainSalesNotes_Res");
		}
		setParentPresentationObject(parent);
		setTitle(res.getString("titleSalesNotes"));
	}

	public void populate() {
		// The parent must be a JMaintainSalesNotes, as set in the constructor. Null criteria mean
		// the tab has nothing to show, so the table is emptied rather than loaded without a
		// filter.
		SelectionCriteria sc = ((JMaintainSalesNotes) getParentPresentationObject()).getSelectionCriteria(this);
		if (sc == null) {
			clearTable();
			return;
		}
		populate(sc);
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		ArrayList rows = ProxyAppServer.getInstance().getGarmentMgr().getAllWorkordersForMaintainSalesNotes(sc);
		// A null answer from the manager becomes an empty list.
		return rows != null ? rows : new ArrayList();
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getGarmentMgr().genericDelete(id, WorkOrder.class);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new WorkOrderDialog(this, getAccessLevel(), tableModel);
	}

	protected IABSTableModel initTableModel() {
		return new SalesNotesTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		// Only the listed model indices are shown, in this order, at these pixel widths; indices
		// 4, 5, 8, 9, 11 and 12 are never shown.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 80));
		tcm.addColumn(new TableColumn(2, 80));
		tcm.addColumn(new TableColumn(3, 80));
		tcm.addColumn(new TableColumn(6, 180));
		tcm.addColumn(new TableColumn(7, 80));
		tcm.addColumn(new TableColumn(10, 80));
		tcm.addColumn(new TableColumn(13, 100));
		tcm.addColumn(new TableColumn(14, 150));
		return tcm;
	}

	/** A sales note of the table: JSalesOrder started from the sales notes. */
	public class WorkOrderDialog extends obvatia.forms.garment.WorkOrderDialog {

		/**
		 * An inner, non-static class, so it can reach the panel's res and parent; apart from its
		 * title and presentation object it behaves like its superclass.
		 */
		public WorkOrderDialog(JABSTablePanel tablePanel, int accessLevel, IABSTableModel tableModel) {
			super(tablePanel, accessLevel, tableModel, JWorkOrder.STARTED_FROM_SN);
			setTitleForm(res.getString("titleSalesNotes"));
		}

		protected JABSPresentationObjectGeneric createPresentationObject() {
			// the tab the dialog is opened from (1: a customer's notes, 2: all notes)
			return new JSalesOrder(JWorkOrder.STARTED_FROM_SN,
					((JMaintainSalesNotes) SalesNotesTable.this.getParentPresentationObject()).getSelectedTab() + 1);
		}
	}
}
