/*
 * A table panel on the receive-items screen that lists the work order lines tied to one purchase
 * order line. populate asks the garment manager for those lines and can skip the ones with nothing
 * left to issue. It attaches to each line a full WorkOrder, loaded once per ID and reused within
 * the call. The radio option runs populate again for the last purchase order line. The print
 * button prints whatever work order setWorkOrder last gave it, so callers must keep it in step
 * with the selected row.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The work order lines that wait for the purchase order line selected in receive items from PO
 * (direct issue tab), with the work order of each; the option shows all of them or only the
 * open ones. The print button prints the work order of the line selected.
 */
public class WorkOrderLinesIssueTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ReceiveItemsFromPO_Res");

	/** Option values: 0 every work order line, 1 only the lines still open. */
	ABSRBBtnGroup rbShowWorkOrder;
	JABSPrintWOButton btnPrintWO;

	/**
	 * -1 until populate is first called. The radio handler uses it to tell whether there is
	 * anything to reload.
	 */
	private long purchaseOrderLineID;

	public WorkOrderLinesIssueTable(JReceiveItemsPO parent) {
		super(false, 96);
		// Set after the base constructor has already called createAddToolPanel. The radio listener
		// reads the field at click time, so it sees this value and any later one.
		purchaseOrderLineID = -1;
		setTitle(res.getString("titleWorkOrders"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
	}

	/** Runs from the constructor of the table panel, before the fields of this class are set. */
	protected void createAddToolPanel() {
		// The field initializer has not run yet at this point, so the bundle is loaded here.
		if (res == null) {
			res = ABSResourceBundle.getBundle("ReceiveItemsFromPO_Res");
		}
		addToolPanel = new JPanel();
		rbShowWorkOrder = (new ShowWorkOrderModel()).createABSRBBtnGroup();
		// By default only open lines are shown.
		rbShowWorkOrder.setSelectedValue(1);
		rbShowWorkOrder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Changing the option before any purchase order line was chosen loads nothing.
				if (purchaseOrderLineID > 0) {
					populate(purchaseOrderLineID, rbShowWorkOrder.getSelectedValue());
				}
			}
		});
		btnPrintWO = new JABSPrintWOButton(true);
		btnPrintWO.setText(res.getString("btnPrintWO"));
		addToolPanel.add(rbShowWorkOrder.getRBButton(0));
		addToolPanel.add(rbShowWorkOrder.getRBButton(1));
		addToolPanel.add(btnPrintWO);
	}

	protected IABSTableModel initTableModel() {
		return new WorkOrderLinesIssueTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		// Seven columns, matching the seven keys of the model and the cases of getValueAt.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 90));
		tcm.addColumn(new TableColumn(1, 150));
		tcm.addColumn(new TableColumn(2, 90));
		tcm.addColumn(new TableColumn(3, 60));
		tcm.addColumn(new TableColumn(4, 70));
		tcm.addColumn(new TableColumn(5, 70));
		tcm.addColumn(new TableColumn(6, 90));
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// No dialog is created, so a row cannot be opened for editing here.
		return null;
	}

	/**
	 * Reads the work order lines linked to the purchase order line, each with its work order.
	 *
	 * @param showValue 0 every line, 1 only the lines with a quantity still to issue
	 */
	public void populate(long purchaseOrderLineID, int showValue) {
		// The ID is remembered before the query, so the radio option reloads this line even after
		// a failed query.
		this.purchaseOrderLineID = purchaseOrderLineID;
		ArrayList rows = new ArrayList();
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("purchaseOrderLineID", 1, Long.valueOf(purchaseOrderLineID), 9);
			ArrayList lines = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, WorkOrderLine.class);
			// The cache lives only for this call. For example, five lines from two work orders
			// cause two getWorkOrder calls, not five.
			HashMap<Long, WorkOrder> workOrders = new HashMap<Long, WorkOrder>();
			if (lines != null) {
				for (Iterator it = lines.iterator(); it.hasNext();) {
					WorkOrderLine wol = (WorkOrderLine) it.next();
					// Open means ordered minus filled minus cancelled is above 0. For example, 10
					// - 6 - 4 = 0 skips the line when showValue is 1, while showValue 0 keeps
					// every line.
					if (showValue == 1 && wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled() <= 0) {
						continue;
					}
					// Lines without a work order are still listed, with empty work order, customer
					// and needed-date cells.
					if (wol.getWorkOrder() != null) {
						Long woID = Long.valueOf(wol.getWorkOrder().getID());
						WorkOrder wo = workOrders.get(woID);
						if (wo == null) {
							wo = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(woID.longValue());
							workOrders.put(woID, wo);
						}
						// The line's reference is replaced with the fully loaded order, so the
						// model can read its number, customer, wearer and needed date.
						wol.setWorkOrder(wo);
					}
					rows.add(wol);
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// Runs after the catch as well, so on a failure the rows gathered so far are still shown,
		// or an empty table.
		populateRows(rows);
	}

	public int getSelectedShowWorkOrderValue() {
		return rbShowWorkOrder.getSelectedValue();
	}

	public void setSelectedShowWorkOrderValue(int value, boolean enabled) {
		// Selecting the value does not reload the rows.
		rbShowWorkOrder.setSelectedValue(value);
		rbShowWorkOrder.setEnabled(enabled);
	}

	/** The work order the print button prints. */
	public void setWorkOrder(WorkOrder wo) {
		btnPrintWO.setWorkOrder(wo);
	}

	private class ShowWorkOrderModel extends ABSRBBtnGroupModel {
		public ShowWorkOrderModel() {
			// The values 0 and 1 are the showValue codes that populate understands.
			optionText = new String[2];
			optionValues = new int[2];
			optionText[0] = res.getString("lblShowAllWorkOrders");
			optionValues[0] = 0;
			optionText[1] = res.getString("lblShowOpenWorkOrders");
			optionValues[1] = 1;
		}
	}

	/** Work order number, customer or wearer, product, size, quantities, needed date. */
	private class WorkOrderLinesIssueTableModel extends ABSPOTableModel {

		private final String[] columnKeys = {"colWorkOrder", "colCustomerWearer", "colProduct", "colSize",
				"colQtyOrdered", "colQtyFilled", "colNeededDate"};

		public int getColumnCount() {
			return columnKeys.length;
		}

		private transient ABSResourceBundle resModel = ABSResourceBundle.getBundle("ReceiveItemsFromPO_Res");

		public String getColumnName(int col) {
			return resModel.getString(columnKeys[col]);
		}

		public Class getColumnClass(int col) {
			switch (col) {
			case 0:
				return Long.class;
			case 4:
			case 5:
				return Integer.class;
			case 6:
				return java.util.Date.class;
			default:
				return String.class;
			}
		}

		public Object getValueAt(int row, int col) {
			WorkOrderLine wol = (WorkOrderLine) getObjectAt(row);
			if (wol == null) {
				return null;
			}
			WorkOrder wo = wol.getWorkOrder();
			switch (col) {
			case 0:
				// Column 0 is the work order number as a Long, to match getColumnClass.
				return wo != null ? Long.valueOf(wo.getWorkOrderNumber()) : null;
			case 1:
				if (wo == null) {
					return null;
				}
				// A wearer is shown in preference to the customer. The customer name is used only
				// when the order has no wearer employment or the employment has no wearer.
				if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
					return wo.getWearerEmployment().getWearer().toString();
				}
				return wo.getCustomer() != null ? wo.getCustomer().getName() : null;
			case 2:
				return wol.getProduct() != null ? wol.getProduct().getCode() : null;
			case 3:
				return wol.getSizeDefinition() != null ? wol.getSizeDefinition().getCode() : null;
			case 4:
				return Integer.valueOf(wol.getQuantityOrdered());
			case 5:
				return Integer.valueOf(wol.getQuantityFilled());
			case 6:
				return wo != null ? wo.getNeededDate() : null;
			default:
				return null;
			}
		}
	}
}
