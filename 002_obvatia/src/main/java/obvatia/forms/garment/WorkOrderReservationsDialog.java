/*
 * Shows, in a non-modal dialog, a read-only table of the reservations the stock room manager
 * returns for one work order line. The constructor builds the model and the layout, then fills the
 * table once through populate. Nothing reloads it afterwards. Each server row is a list whose
 * positions map one to one onto COLUMN_KEYS.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The stock reservations of a work order line (per size and grade, as the stock room manager
 * gives them for the line's product, size and customer).
 */
public class WorkOrderReservationsDialog extends JDialog {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	/**
	 * Resource keys of the column headers, in the order the server puts the values of a row. Its
	 * length fixes the number of table columns.
	 */
	private static final String[] COLUMN_KEYS = {"colRes_Size", "colRes_Grade", "colRes_QtyOnStock", "colRes_QtyReserved",
			"colRes_QtyReservedLine", "colRes_QtyAvailable", "colRes_Stockroom"};

	private DefaultTableModel model;

	public WorkOrderReservationsDialog(Frame parent, JABSPresentationObject parentPresentation, WorkOrderLine line) {
		super(parent, false);
		setTitle(res.getString("titleReservations"));
		Object[] headers = new Object[COLUMN_KEYS.length];
		for (int i = 0; i < headers.length; i++) {
			headers[i] = res.getString(COLUMN_KEYS[i]);
		}
		// Every cell is read only, so the table cannot change the rows shown.
		model = new DefaultTableModel(headers, 0) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		JButton btnClose = new JButton(res.getString("btnClose"));
		btnClose.addActionListener(e -> actionClose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(650, 300);
		setLocationRelativeTo(parent);
		// Runs last, after the model exists, because populate writes rows into it.
		populate(line);
	}

	private void populate(WorkOrderLine line) {
		model.setRowCount(0);
		// A line that is unsaved (ID zero or less), or has no product or no size, gets an empty
		// table and no server call.
		if (line == null || line.getID() <= 0 || line.getProduct() == null || line.getSizeDefinition() == null) {
			return;
		}
		try {
			WorkOrder wo = line.getWorkOrder();
			// The customer arguments become false and -1 when the line has no work order or the
			// work order has no customer.
			ArrayList rows = ProxyAppServer.getInstance().getStockRoomMgr().getReservationsPerWorkOrderLine(line.getID(),
					wo != null && wo.isBillToCustomerRelated(), wo != null && wo.getCustomer() != null ? wo.getCustomer().getID() : -1,
					line.getProduct().getID(), line.getSizeDefinition().getID());
			if (rows == null) {
				return;
			}
			for (int i = 0; i < rows.size(); i++) {
				ArrayList record = (ArrayList) rows.get(i);
				Object[] values = new Object[COLUMN_KEYS.length];
				// Copies at most as many values as there are columns. A 5-value record fills
				// columns 0 to 4 and leaves 5 and 6 null, and values past the seventh are dropped.
				for (int c = 0; c < values.length && c < record.size(); c++) {
					values[c] = record.get(c);
				}
				model.addRow(values);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	public boolean actionClose() {
		setVisible(false);
		dispose();
		return true;
	}
}
