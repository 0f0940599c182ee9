/*
 * Lists the work order lines found for one purchase request and opens the work order of a chosen
 * line in the inner PurchaseRequestWorkOrderDialog. The panel keeps two things: the request's ID,
 * so populate() can reload the same request, and a work order that callers must set through
 * setWorkOrder before the dialog opens. The dialog reads that work order from the panel and shows
 * nothing while it is null. resetPRid clears both. The inner table model turns each WorkOrderLine
 * into six columns.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The work order lines that a purchase request was made for; the work order of the line chosen
 * (setWorkOrder) is shown in PurchaseRequestWorkOrderDialog.
 */
public class WorkOrdersPerPurchaseRequestTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("Purchasing_Res");

	/**
	 * -1 means no request is shown, and populate() then clears the table.
	 */
	private long purchaseRequestID = -1;
	/**
	 * Set from outside through setWorkOrder and read by PurchaseRequestWorkOrderDialog.actionOpen.
	 */
	private WorkOrder workOrder;

	public WorkOrdersPerPurchaseRequestTable() {
		super(false, 2);
		if (res == null) {
			res = ABSResourceBundle.getBundle("Purchasing_Res");
		}
		setTitle(res.getString("titleWorkOrders"));
	}

	/** Forgets the purchase request shown. */
	public void resetPRid() {
		purchaseRequestID = -1;
		workOrder = null;
	}

	public void populate(PurchaseRequest purchaseRequest) {
		// A null request forgets the stored ID and work order and empties the table.
		if (purchaseRequest == null) {
			resetPRid();
			clearTable();
			return;
		}
		// The ID is stored before querying, so a later populate() repeats the same selection.
		purchaseRequestID = purchaseRequest.getID();
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("purchaseRequestID", 1, Long.valueOf(purchaseRequestID), 9);
		populate(sc);
	}

	public void populate() {
		// IDs of zero or less empty the table. This covers the -1 left by construction or by
		// resetPRid.
		if (purchaseRequestID <= 0) {
			clearTable();
			return;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("purchaseRequestID", 1, Long.valueOf(purchaseRequestID), 9);
		populate(sc);
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		ArrayList lines = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, WorkOrderLine.class);
		// A null answer becomes an empty list.
		return lines != null ? lines : new ArrayList();
	}

	/** The work order of the line chosen, which the dialog shows. */
	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog gets no table model, so it works only from the work order set on this panel.
		return new PurchaseRequestWorkOrderDialog(this, getAccessLevel());
	}

	protected IABSTableModel initTableModel() {
		return new WorkOrderLinesPerPurchaseRequestTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 90));
		tcm.addColumn(new TableColumn(1, 90));
		tcm.addColumn(new TableColumn(2, 200));
		tcm.addColumn(new TableColumn(3, 70));
		tcm.addColumn(new TableColumn(4, 70));
		tcm.addColumn(new TableColumn(5, 90));
		return tcm;
	}

	/** Shows (and lets change) the work order of the line chosen in the table. */
	public class PurchaseRequestWorkOrderDialog extends WorkOrderDialog {

		public PurchaseRequestWorkOrderDialog(JABSTablePanel tablePanel, int accessLevel) {
			// Passes null as the table model, together with the purchase work order line start
			// mode.
			super(tablePanel, accessLevel, null, JWorkOrder.STARTED_FROM_PURCHASEWOL);
		}

		public boolean actionOpen(int recordMode, JABSTablePanel tablePanel, JABSPresentationObjectGeneric parentPresentationObject) {
			// Stores the panel given, then loads the work order by its ID rather than from a row
			// of the table.
			this.tablePanel = tablePanel;
			if (workOrder == null) {
				return false;
			}
			// Any access level other than 0 forces mode 3. At level 0 the mode asked for is kept.
			setMode(getAccessLevel() != 0 ? 3 : recordMode);
			try {
				PersistentObject po = absPresentationObject.load(workOrder.getID());
				absPresentationObject.displayObject(po);
			} catch (Exception e) {
				// A load or display failure is reported and returns false before the dialog is
				// shown.
				ExceptionHandler.handle(e);
				return false;
			}
			refreshToolbar();
			setTitle(res.getString("titleWorkOrders"));
			setVisible(true);
			return true;
		}
	}

	/** The work order lines of the purchase request. */
	class WorkOrderLinesPerPurchaseRequestTableModel extends ABSPOTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Purchasing_Res");

		/**
		 * The six columns are work order number, product code, description, size, quantity ordered
		 * and needed date.
		 */
		public int getColumnCount() {
			return 6;
		}

		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return res.getString("colWorkOrder");
			case 1:
				return res.getString("colProduct");
			case 2:
				return res.getString("colDescription");
			case 3:
				return res.getString("colSize");
			case 4:
				return res.getString("colQuantity");
			// Column 5, and any higher index, falls to the needed date header.
			default:
				return res.getString("colNeededDate");
			}
		}

		public Class getColumnClass(int col) {
			switch (col) {
			case 0:
				return Long.class;
			case 4:
				return Integer.class;
			case 5:
				return java.sql.Date.class;
			default:
				return String.class;
			}
		}

		public Object getValueAt(int row, int col) {
			WorkOrderLine wol = (WorkOrderLine) getObjectAt(row);
			if (wol == null) {
				return null;
			}
			switch (col) {
			case 0:
				// A missing work order, product, description or size gives a null cell, so a
				// partial line still shows.
				return wol.getWorkOrder() != null ? Long.valueOf(wol.getWorkOrder().getWorkOrderNumber()) : null;
			case 1:
				return wol.getProduct() != null ? wol.getProduct().getCode() : null;
			case 2:
				// The description is looked up in the current language. A product with no
				// description in that language shows null.
				return wol.getProduct() != null && wol.getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null
						? wol.getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : null;
			case 3:
				return wol.getSizeDefinition() != null ? wol.getSizeDefinition().getCode() : null;
			case 4:
				// Quantity ordered is always filled, boxed as Integer to match column 4's class.
				return Integer.valueOf(wol.getQuantityOrdered());
			default:
				return wol.getWorkOrder() != null ? wol.getWorkOrder().getNeededDate() : null;
			}
		}
	}
}
