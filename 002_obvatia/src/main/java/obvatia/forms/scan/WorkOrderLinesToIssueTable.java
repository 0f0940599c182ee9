/*
 * Shows the lines of a work order during an issue, filtered on the way in. The owner first sets
 * the work order, the purchase order line and the purchase order flags through the setters;
 * populate then keeps only the lines that pass both filters and hands them to the table panel.
 * checkSelections reads the work order again from the garment manager and repopulates, putting the
 * selection back on the same line by ID. The remembered selectOnlyActive choice carries over
 * between fills.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.models.garment.WorkOrderLinesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The lines of the work order being issued. When the issue belongs to a purchase order line only
 * the lines of that purchase order line are shown; when only active lines are selected, lines
 * with nothing left to issue are left out.
 */
public class WorkOrderLinesToIssueTable extends JABSTablePanel {

	private transient ABSResourceBundle res;

	/**
	 * -1 means none; the purchase order line filter only applies to IDs above 0, and
	 * checkSelections does nothing without a work order ID above 0.
	 */
	private long workOrderID = -1;
	private long purchaseOrderLineID = -1;
	private boolean assignedToPurchaseOrder;
	private boolean poLinked;
	private int poReceiveOption;

	/** True when the rows are limited to the lines with a quantity left to issue. */
	private boolean selectOnlyActive;

	public WorkOrderLinesToIssueTable(JABSPresentationObject parentPresentationObject) {
		super(false, 0);
		res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
		setTitle(res.getString("titleWorkOrderLines"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentationObject);
		if (parentPresentationObject != null) {
			setAccessLevel(parentPresentationObject.getAccessLevel());
		}
		setSelectFirstLineAfterPopulate(false);
	}

	protected IABSTableModel initTableModel() {
		return new WorkOrderLinesTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Columns are picked from WorkOrderLinesTableModel by model index, and not all of them are
		// shown; the sixth shown column is model column 23 and the ninth is model column 20, so
		// the screen order differs from the model order.
		tcm.addColumn(new TableColumn(0, 60));
		tcm.addColumn(new TableColumn(1, 60));
		tcm.addColumn(new TableColumn(3, 120));
		tcm.addColumn(new TableColumn(4, 60));
		tcm.addColumn(new TableColumn(6, 60));
		tcm.addColumn(new TableColumn(23, 70));
		tcm.addColumn(new TableColumn(8, 70));
		tcm.addColumn(new TableColumn(9, 70));
		tcm.addColumn(new TableColumn(20, 70));
		tcm.addColumn(new TableColumn(12, 70));
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	public void setWorkOrderID(long workOrderID) {
		this.workOrderID = workOrderID;
	}

	public void setPurchaseOrderLineID(long purchaseOrderLineID) {
		this.purchaseOrderLineID = purchaseOrderLineID;
	}

	public void setAssignedToPurchaseOrder(boolean assignedToPurchaseOrder) {
		this.assignedToPurchaseOrder = assignedToPurchaseOrder;
	}

	public void setPoLinked(boolean poLinked) {
		this.poLinked = poLinked;
	}

	/** 1: the purchase order is received per work order line, only open lines are issued. */
	public void setPoReceiveOption(int poReceiveOption) {
		this.poReceiveOption = poReceiveOption;
	}

	public boolean isSelectOnlyActive() {
		return selectOnlyActive;
	}

	/** Shows the lines; with onlyActive the lines with nothing left to issue are left out. */
	public void populate(Collection lines, boolean onlyActive) {
		// The choice is stored for later fills, and a purchase order linked with receive option 1
		// forces active-only whatever onlyActive says.
		selectOnlyActive = onlyActive || (poLinked && poReceiveOption == 1);
		ArrayList rows = new ArrayList();
		if (lines != null) {
			for (Iterator it = lines.iterator(); it.hasNext();) {
				WorkOrderLine line = (WorkOrderLine) it.next();
				// When the issue belongs to a purchase order line, lines without a purchase order
				// line or linked to another one are skipped.
				if ((assignedToPurchaseOrder || poLinked) && purchaseOrderLineID > 0
						&& (line.getPurchaseOrderLine() == null || line.getPurchaseOrderLine().getID() != purchaseOrderLineID)) {
					continue;
				}
				// The remaining quantity is ordered minus filled minus cancelled: 10 ordered, 7
				// filled and 3 cancelled leaves 0, so the line is left out.
				if (selectOnlyActive && line.getQuantityOrdered() - line.getQuantityFilled() - line.getQuantityCancelled() <= 0) {
					continue;
				}
				rows.add(line);
			}
		}
		populateRows(rows);
	}

	/** Shows the lines, leaving out those with nothing left to issue as chosen before. */
	public void populate(Collection lines) {
		populate(lines, selectOnlyActive);
	}

	/**
	 * Reads the lines of the work order again (an issue changed their quantities) and shows them,
	 * keeping the selected line.
	 */
	public void checkSelections() {
		if (workOrderID <= 0) {
			return;
		}
		try {
			WorkOrder wo = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(workOrderID);
			if (wo != null) {
				checkSelections(wo.getAllWorkOrderLines());
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Shows the lines given, keeping the selected line when it is among them.
	 */
	public void checkSelections(Collection lines) {
		Object selected = getSelectedObject();
		// The ID is taken before repopulating, because the rows are replaced and the line is found
		// again by ID rather than by row object.
		long selectedID = (selected instanceof WorkOrderLine) ? ((WorkOrderLine) selected).getID() : -1;
		populate(lines, selectOnlyActive);
		if (selectedID > 0) {
			int modelRow = getTableModel().getIndexOf(selectedID);
			// A negative index means the line is no longer among the rows, for example after it
			// was left out as fully issued, and then the selection is not restored.
			if (modelRow >= 0) {
				setSelectedModelIndex(modelRow);
			}
		}
	}
}
