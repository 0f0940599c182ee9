/*
 * Builds a modeless dialog with a read-only header and a table of the work order reservations of
 * one StockDefinitionPerItem. The constructor fills the header from its arguments.
 * loadReservations then fetches the reservations by the stock definition's ID, and for each one
 * its work order line and work order, and stores them as three-element rows in the rows list.
 * ReservationsTableModel reads that list directly and fires no updates, so the rows are loaded
 * before the table is built and nothing refreshes them afterwards.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The work orders that reserve the stock of a product and size in a stock room, shown from
 * receive items from PO: the quantities reserved of new and of used items and, per reservation,
 * the work order, the product line and the quantity reserved.
 */
public class StockRoomWorkorderReservationsForm extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ReceiveItemsFromPO_Res");

	private StockDefinitionPerItem sdi;
	/**
	 * Each entry is an Object array holding the reservation, the work order line and the work
	 * order; the last two may be null.
	 */
	private ArrayList rows = new ArrayList();

	/**
	 * @param reservedNew quantity reserved of new items
	 * @param reservedUsed quantity reserved of used items
	 * @param purchaseOrderNumber the purchase order being received, -1 for none
	 */
	public StockRoomWorkorderReservationsForm(StockDefinitionPerItem sdi, long reservedNew, long reservedUsed, long purchaseOrderNumber) {
		// Owned by the main frame and modeless, so the owner window stays usable while this dialog
		// is open.
		super(MainFrame.getInstance());
		this.sdi = sdi;
		setTitle(res.getString("titleWorkOrderReservations"));

		ABSGridBagPanel header = new ABSGridBagPanel();
		JABSRedisplayField txtProduct = new JABSRedisplayField();
		txtProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		if (sdi.getProduct() != null) {
			txtProduct.setText(sdi.getProduct().getCode());
		}
		JABSRedisplayField txtSize = new JABSRedisplayField();
		if (sdi.getSizeDefinition() != null) {
			txtSize.setText(sdi.getSizeDefinition().getCode());
		}
		JABSRedisplayField txtPurchaseOrder = new JABSRedisplayField();
		// Only positive numbers are shown, so -1 (none) and 0 leave the field empty.
		txtPurchaseOrder.setText(purchaseOrderNumber > 0 ? String.valueOf(purchaseOrderNumber) : "");
		JABSRedisplayField txtReservedNew = new JABSRedisplayField();
		// The reserved quantities come from the caller; they are not recomputed from the
		// reservations listed below.
		txtReservedNew.setText(String.valueOf(reservedNew));
		JABSRedisplayField txtReservedUsed = new JABSRedisplayField();
		txtReservedUsed.setText(String.valueOf(reservedUsed));
		header.addComponent(new JLabel(res.getString("colProduct")), 1, 1);
		header.addComponent(txtProduct, 1, 2);
		header.addComponent(new JLabel(res.getString("colSize")), 1, 3);
		header.addComponent(txtSize, 1, 4);
		header.addComponent(new JLabel(res.getString("lblPurchaseOrder_Text")), 2, 1);
		header.addComponent(txtPurchaseOrder, 2, 2);
		header.addComponent(new JLabel(res.getString("lblReservedNew")), 3, 1);
		header.addComponent(txtReservedNew, 3, 2);
		header.addComponent(new JLabel(res.getString("lblReservedUsed")), 3, 3);
		header.addComponent(txtReservedUsed, 3, 4);

		// Loaded before the table is made, because the model never announces rows added later.
		loadReservations();
		JTable table = new JTable(new ReservationsTableModel());
		JScrollPane scroll = new JScrollPane(table);
		// The scroll pane's preferred size sets the table area that pack() sizes the dialog
		// around.
		scroll.setPreferredSize(new Dimension(600, 250));

		JABSButton btnClose = new JABSButton(res.getString("btnClose"));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionClose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnClose);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// The dialog is sized to the preferred sizes of the header, table and buttons, then placed
		// relative to its owner.
		pack();
		setLocationRelativeTo(getOwner());
	}

	/** Each reservation of the stock with its work order line and work order. */
	private void loadReservations() {
		try {
			ArrayList reservations = ProxyAppServer.getInstance().getStockRoomMgr().getWorkOrderReservationsPerStock(sdi.getID());
			// With no reservations the table stays empty.
			if (reservations == null) {
				return;
			}
			// Work orders are cached by ID, so lines of the same work order fetch it only once.
			// For example, three reservations on lines of two work orders cost three line fetches
			// but only two work order fetches.
			HashMap<Long, WorkOrder> workOrders = new HashMap<Long, WorkOrder>();
			for (Iterator it = reservations.iterator(); it.hasNext();) {
				WorkOrderLineReservation wolr = (WorkOrderLineReservation) it.next();
				WorkOrderLine wol = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrderLine(wolr.getWorkOrderLineID());
				WorkOrder wo = null;
				// A line that is missing or has no work order leaves wo null, and the row is still
				// added.
				if (wol != null && wol.getWorkOrder() != null) {
					Long woID = Long.valueOf(wol.getWorkOrder().getID());
					wo = workOrders.get(woID);
					if (wo == null) {
						wo = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(woID.longValue());
						workOrders.put(woID, wo);
					}
				}
				rows.add(new Object[] {wolr, wol, wo});
			}
		} catch (Exception e) {
			// After a failure, the rows already added stay and are shown.
			ExceptionHandler.handle(e);
		}
	}

	public void actionClose() {
		setVisible(false);
		dispose();
	}

	/** Work order, needed date, quantity ordered on the line, quantity reserved. */
	private class ReservationsTableModel extends AbstractTableModel {
		private final String[] columnKeys = {"colWorkOrder", "colNeededDate", "colQtyOrdered", "colQtyReserved"};

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return columnKeys.length;
		}

		public String getColumnName(int col) {
			return res.getString(columnKeys[col]);
		}

		public Object getValueAt(int row, int col) {
			// Rows keep the order in which the manager returned the reservations.
			Object[] r = (Object[]) rows.get(row);
			WorkOrderLineReservation wolr = (WorkOrderLineReservation) r[0];
			WorkOrderLine wol = (WorkOrderLine) r[1];
			WorkOrder wo = (WorkOrder) r[2];
			switch (col) {
			case 0:
				// A missing line or work order shows an empty cell; the reserved quantity always
				// comes from the reservation itself.
				return wo != null ? Long.valueOf(wo.getWorkOrderNumber()) : null;
			case 1:
				return wo != null ? wo.getNeededDate() : null;
			case 2:
				return wol != null ? Integer.valueOf(wol.getQuantityOrdered()) : null;
			case 3:
				return Long.valueOf(wolr.getQuantity());
			default:
				return null;
			}
		}
	}
}
