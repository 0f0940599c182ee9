/*
 * Lists the work orders of the current business unit that have work order status 05, and approves
 * the ones the user selects. The two tool buttons open ApproveDeliverFromStockDialog with
 * deliver-from 2 or 1 and the processing stock room of the first selected order. approveWorkOrders
 * takes the chosen settings and the selected view rows, reloads each order from the server,
 * applies the settings, sets status 10 with approval time and user, stores it, optionally prints
 * the approved batch and refreshes the grid.
 */
package obvatia.forms.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The work orders of the business unit waiting for approval (status 05). The work orders chosen
 * are approved for delivery from stock or by purchase order in ApproveDeliverFromStockDialog:
 * they get the way of delivery, start of rent, reason code, discount and confirmed date given
 * there, the status new (10) and the approving user, and can be printed.
 */
public class WorkOrderApprovalTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrderApproval_Res");

	private JABSButton btnApproveFromStock;
	private JABSButton btnApproveByPurchaseOrder;

	public WorkOrderApprovalTable(Frame parent) {
		super(true, 115);
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrderApproval_Res");
		}
		setTitle(res.getString("titleWorkOrderApproval"));
		// Several rows can be selected so that they are approved together.
		table.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	protected void createAddToolPanel() {
		// The bundle is fetched if still null, so the button texts work even if this runs before
		// the field initializer.
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrderApproval_Res");
		}
		addToolPanel = new JPanel();
		btnApproveFromStock = new JABSButton();
		btnApproveFromStock.setText(res.getString("titleDelivery_From_Stock"));
		btnApproveFromStock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openApproval(2L);
			}
		});
		btnApproveByPurchaseOrder = new JABSButton();
		btnApproveByPurchaseOrder.setText(res.getString("titleDelivery_From_Purchase_Order"));
		btnApproveByPurchaseOrder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openApproval(1L);
			}
		});
		addToolPanel.add(btnApproveFromStock);
		addToolPanel.add(btnApproveByPurchaseOrder);
	}

	private void openApproval(long deliverFrom) {
		// Does nothing for a non-zero access level or when no row is selected.
		if (getAccessLevel() != 0 || table.getSelectedRowCount() == 0) {
			return;
		}
		// The view row is converted to a model row because sorting can reorder the view. A first
		// order without a processing stock room passes -1.
		WorkOrder first = (WorkOrder) getTableModel().getObjectAt(table.convertViewRowToModelRow(table.getSelectedRows()[0]));
		long stockRoomID = first.getProcessingStockRoom() != null ? first.getProcessingStockRoom().getID() : -1;
		ApproveDeliverFromStockDialog dialog = new ApproveDeliverFromStockDialog(getParentFrame(), this, deliverFrom, stockRoomID);
		dialog.setVisible(true);
	}

	public void populate() {
		SelectionCriteria sc = new SelectionCriteria();
		try {
			Status waiting = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("WO", "05");
			sc.addCondition("status", 1, Long.valueOf(waiting.getID()), 9);
		} catch (Exception e) {
			// If the status lookup fails, the error is handled and the grid keeps its old
			// contents.
			ExceptionHandler.handle(e);
			return;
		}
		sc.addCondition("businessUnit", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
		populate(sc);
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		ArrayList workOrders = ProxyAppServer.getInstance().getGarmentMgr().getAllWorkOrders(sc);
		// A null result from the server becomes an empty list, so the grid simply shows no rows.
		return workOrders != null ? workOrders : new ArrayList();
	}

	/**
	 * Approves the work orders of the rows (view rows of the table).
	 * @param deliverFrom 1 by purchase order, 2 from stock, 8 driver sales
	 */
	public void approveWorkOrders(long deliverFrom, int startRent, Date startRentDate, ReasonCode reasonCode,
			boolean discount, double discountPercentage, boolean print, Date confirmedDeliveryDate, int[] selectedRows) {
		// Orders that were stored successfully; only these are printed.
		ArrayList approved = new ArrayList();
		try {
			Status statusNew = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("WO", "10");
			// An exception stops the loop, but orders stored before it stay approved and are still
			// printed.
			for (int i = 0; i < selectedRows.length; i++) {
				WorkOrder row = (WorkOrder) getTableModel().getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
				// Reloaded by ID so the changes apply to the server's current order; an order that
				// is no longer found is skipped.
				WorkOrder wo = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(row.getID());
				if (wo == null) {
					continue;
				}
				wo.setDeliverFrom(deliverFrom);
				// Start of rent, reason code, discount and confirmation date are set only when
				// given; otherwise the order keeps its own values.
				if (startRent > 0) {
					wo.setStartRentFrom(startRent);
					wo.setStartRentDate(startRentDate);
				}
				if (reasonCode != null) {
					wo.setReasonCode(reasonCode);
				}
				if (discount) {
					wo.setDiscountPercentage(discountPercentage);
				}
				if (confirmedDeliveryDate != null) {
					wo.setConfirmationDate(confirmedDeliveryDate);
				}
				wo.setStatus(statusNew);
				wo.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
				wo.setApprovalUser(ProxyAppServer.getInstance().getSysUserProfile());
				ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrder(wo, true, true);
				approved.add(wo);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (print && approved.size() > 0) {
			GenerateWorkOrderForm.printWorkOrders(approved);
		}
		// Refreshes even after an error, so approved orders, which no longer have status 05, drop
		// out of the list.
		actionRefreshGrid();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new WorkOrderDialog(this, getAccessLevel(), tableModel, JWorkOrder.STARTED_FROM_WO_APPROVAL);
	}

	protected IABSTableModel initTableModel() {
		return new WorkOrderStatusControlTableModel(0);
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Picks nine columns of WorkOrderStatusControlTableModel by model index, in display order
		// with their widths.
		tcm.addColumn(new TableColumn(0, 90));
		tcm.addColumn(new TableColumn(2, 90));
		tcm.addColumn(new TableColumn(7, 80));
		tcm.addColumn(new TableColumn(8, 180));
		tcm.addColumn(new TableColumn(64, 80));
		tcm.addColumn(new TableColumn(65, 150));
		tcm.addColumn(new TableColumn(35, 80));
		tcm.addColumn(new TableColumn(36, 150));
		tcm.addColumn(new TableColumn(27, 150));
		return tcm;
	}
}
