/*
 * Selection dialog that sets one order priority on several orders. The constructor body relies on
 * res and cmbPriority already existing; initializeMainPanel creates both and fills the main panel.
 * The combo is then filled with the priorities of the order type, and the default priority is
 * selected. actionOk loads each order by ID, sets the priority and saves it. It uses the work
 * order calls for WORKORDER and the purchase order header calls for any other type.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.WorkOrder;
import obvatia.forms.ABSSelectionDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;

import javax.swing.JLabel;

/**
 * Gives the work orders (or purchase orders) chosen another order priority, one of the active
 * priorities of their order type.
 */
public class SetOrderPriorityDialog extends ABSSelectionDialog {

	private transient ABSResourceBundle res;
	private OrderPriorityComboBox cmbPriority;

	private OrderPriority.OrderType orderType;
	private long[] objectIds;

	/**
	 * @param objectIds the IDs of the work orders (order type work order) or purchase orders
	 * @param showImmediately the dialog shows (and, modal, waits) in the constructor
	 */
	public SetOrderPriorityDialog(Frame frame, boolean modal, OrderPriority.OrderType orderType, long[] objectIds,
			boolean showImmediately) {
		super(frame, false, modal, "");
		this.orderType = orderType;
		this.objectIds = objectIds;
		setTitle(res.getString("titleChangePriority"));
		cmbPriority.refreshForOrderType(orderType, true);
		cmbPriority.selectDefaultPriority(orderType);
		if (showImmediately) {
			openDialog();
		}
	}

	public void initializeMainPanel() throws Exception {
		res = ABSResourceBundle.getBundle("OrderPriority_Res");
		cmbPriority = OrderPriorityComboBox.createComboBoxEmptyCombobox();
		cmbPriority.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		JLabel lbl = new JLabel(res.getString("lblPriority"));
		lbl.setLabelFor(cmbPriority);
		mainPanel.addFilledComponent(lbl, 1, 1, 1, 1, 2);
		mainPanel.addFilledComponent(cmbPriority, 1, 2, 1, 1, 2);
	}

	public boolean actionOk() {
		OrderPriority priority = (OrderPriority) cmbPriority.getSelectedItem();
		// Without a selected priority, OK returns false and nothing is saved.
		if (priority == null) {
			return false;
		}
		try {
			// Orders are saved one at a time. An exception ends the loop, so orders before the
			// failing one keep the new priority, later ones are unchanged, and false is returned.
			for (int i = 0; i < objectIds.length; i++) {
				if (orderType == OrderPriority.OrderType.WORKORDER) {
					WorkOrder wo = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(objectIds[i]);
					// An ID that loads nothing is skipped without a message.
					if (wo != null) {
						wo.setOrderPriority(priority);
						ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrder(wo);
					}
				} else {
					PurchaseOrderHeader poh = (PurchaseOrderHeader) ProxyAppServer.getInstance().getGarmentMgr()
							.genericLoad(objectIds[i], PurchaseOrderHeader.class);
					if (poh != null) {
						poh.setOrderPriority(priority);
						ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(poh);
					}
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}
}
