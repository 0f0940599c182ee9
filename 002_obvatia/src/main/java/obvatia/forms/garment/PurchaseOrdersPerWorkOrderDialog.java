/*
 * Opens a modal, read-only dialog listing every purchase order line tied to a work order, together
 * with data from each line's header. The constructor builds the table, then fills LinesModel from
 * the garment manager for the work order's ID. LinesModel takes the status and product text from
 * the static description helper. Without a work order, or when the fetch fails, the dialog opens
 * with an empty table.
 */
package obvatia.forms.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.WorkOrder;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The purchase order lines the lines of a work order are ordered with (GarmentMgr
 * getPurchaseOrderLinesForWorkOrder): purchase order, order date, supplier, status, product,
 * size, quantities ordered, confirmed, cancelled and received, confirmed date, approval, export
 * and receiving dates. Shown only.
 */
public class PurchaseOrdersPerWorkOrderDialog extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

	/**
	 * Created when the instance is initialised, so it exists before the constructor builds the
	 * JTable and loads it.
	 */
	private final LinesModel model = new LinesModel();

	public PurchaseOrdersPerWorkOrderDialog(Frame owner, WorkOrder workOrder) {
		super(owner, true);
		if (res == null) {
			res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		}
		// The work order number is appended to the title only when a work order is given.
		setTitle(res.getString("titlePurchaseOrdersPerWorkOrder") + (workOrder != null ? " " + workOrder.getWorkOrderNumber() : ""));
		JABSButton btnClose = new JABSButton();
		btnClose.setText(res.getString("btnClose"));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		JTable table = new JTable(model);
		// Automatic resizing is off so the fifteen columns keep their widths, and the scroll pane
		// scrolls sideways instead of squeezing them.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(900, 400);
		setLocationRelativeTo(owner);
		if (workOrder != null) {
			try {
				ArrayList lines = ProxyAppServer.getInstance().getGarmentMgr().getPurchaseOrderLinesForWorkOrder(workOrder.getID());
				// A null answer becomes an empty list, so the model never holds null.
				model.setDataArray(lines != null ? lines : new ArrayList());
			} catch (Exception ex) {
				// A failed fetch is reported, and the dialog still opens with no rows.
				ExceptionHandler.handle(ex);
			}
		}
	}

	/**
	 * Gives the code followed by the first description, for example code "P100" with description
	 * "Shirt" gives "P100 Shirt". With no code it gives just the description. With no
	 * descriptions, or a null first description, it returns the code, which may itself be null.
	 */
	private static String description(PersistentObjectDesc po, String code) {
		if (po != null && po.getAllDescriptions() != null && !po.getAllDescriptions().isEmpty()) {
			String d = ((DescriptionObject) po.getAllDescriptions().get(0)).getDescription();
			if (d != null) {
				return (code != null ? code + " " : "") + d;
			}
		}
		return code;
	}

	class LinesModel extends ABSPOTableModel {

		/**
		 * The index in this array matches the cases of getValueAt, so both must change together.
		 */
		private final String[] columns = { "colPurchaseOrderNumber", "colOrderDate", "colSupplier", "colStatus", "colProduct",
				"colSize", "colQtyOrdered", "colQtyConfirmed", "colQtyCancelled", "colQtyReceived", "colConfirmedDate",
				"colApprovalDate", "colExportDate", "colFirstReceivingDate", "colLastReceivingDate" };

		public int getColumnCount() {
			return columns.length;
		}

		public String getColumnName(int col) {
			return res.getString(columns[col]);
		}

		public Class getColumnClass(int col) {
			// Column 0 is Long; 6 to 9 are Integer quantities; 1 and 10 to 14 are dates; 2 to 5
			// are String. For example, column 3 (status) is String.
			if (col == 0) {
				return Long.class;
			}
			if (col >= 6 && col <= 9) {
				return Integer.class;
			}
			return (col == 1 || col >= 10) ? java.util.Date.class : String.class;
		}

		public Object getValueAt(int row, int col) {
			PurchaseOrderLine pol = (PurchaseOrderLine) getObjectAt(row);
			if (pol == null) {
				return null;
			}
			// A line without a header gives null in every header column instead of throwing.
			PurchaseOrderHeader poh = pol.getPurchaseOrderHeader();
			switch (col) {
			case 0:
				return poh != null ? Long.valueOf(poh.getPurchaseOrderNumber()) : null;
			case 1:
				return poh != null ? poh.getOrderDate() : null;
			case 2:
				return poh != null && poh.getSupplier() != null ? poh.getSupplier().getName() : null;
			case 3:
				// The status shows only its description, because no code is passed.
				return poh != null ? description(poh.getStatus(), null) : null;
			case 4:
				return pol.getProduct() != null ? description(pol.getProduct(), pol.getProduct().getCode()) : null;
			case 5:
				return pol.getSizeDefinition() != null ? pol.getSizeDefinition().getCode() : null;
			case 6:
				return Integer.valueOf(pol.getQuantityOrdered());
			case 7:
				return Integer.valueOf(pol.getQuantityConfirmed());
			case 8:
				return Integer.valueOf(pol.getQuantityCancelled());
			case 9:
				return Integer.valueOf(pol.getQuantityReceived());
			case 10:
				return pol.getConfirmedDate();
			case 11:
				return poh != null ? poh.getApprovalDate() : null;
			case 12:
				return poh != null ? poh.getExportDate() : null;
			case 13:
				return poh != null ? poh.getFirstReceivingDate() : null;
			default:
				// Column 14 and any index past it give the last receiving date.
				return poh != null ? poh.getLastReceivingDate() : null;
			}
		}
	}
}
