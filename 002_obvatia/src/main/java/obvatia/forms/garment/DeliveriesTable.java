/*
 * A panel without a toolbar that lists the packing notes of one work order. setWorkOrder chooses
 * the order and setCustomer only rewrites the title. getCollection reads the notes through the
 * delivery manager, filtered on SALESNOTE_ID, and the inner model turns each PackingNote into six
 * columns. createDataEntryDialog returns null, so no edit dialog is made for a row.
 */
package obvatia.forms.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.WorkOrder;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The deliveries of a sales order (its tab in JSalesOrder): the delivery notes made for it,
 * with date, status, reference and amount; the title names the customer of the order.
 */
public class DeliveriesTable extends JABSTablePanel {

	private static final long serialVersionUID = 1L;

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	private WorkOrder workOrder;
	private Customer customer;

	public DeliveriesTable() {
		super(false, 0);
		setNoToolBar();
		setTitle(res.getString("tabDeliveries"));
	}

	/** The sales order whose deliveries are shown. */
	public void setWorkOrder(WorkOrder workOrder) {
		// Only stores the order; the rows change on the next load through getCollection.
		this.workOrder = workOrder;
	}

	/** The customer of the order, named in the title. */
	public void setCustomer(Customer customer) {
		this.customer = customer;
		// Example: number 1042 and name North Depot give the tab text followed by " - 1042 North
		// Depot". A null name leaves " - 1042 " with a trailing space, and a null customer shows
		// the tab text alone.
		setTitle(res.getString("tabDeliveries")
				+ (customer != null ? " - " + customer.getNumber() + " " + (customer.getName() != null ? customer.getName() : "") : ""));
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// With no order, or an unsaved one, an empty list is returned without asking the server.
		if (workOrder == null || workOrder.getID() <= 0) {
			return new ArrayList();
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("SALESNOTE_ID", 1, Long.valueOf(workOrder.getID()), 9);
		ArrayList notes = ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc, PackingNote.class);
		// A null answer from the manager becomes an empty list.
		return notes != null ? notes : new ArrayList();
	}

	protected IABSTableModel initTableModel() {
		return new DeliveriesTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// There are six widths, one per model column 0 to 5 in order; they must match the model's
		// column count.
		int[] widths = {90, 90, 80, 120, 90, 80};
		for (int i = 0; i < widths.length; i++) {
			tcm.addColumn(new TableColumn(i, widths[i]));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// There is no edit form for delivery notes.
		return null;
	}

	/**
	 * A delivery note: its number, delivery date, status, reference, amount and invoice status.
	 */
	class DeliveriesTableModel extends ABSPOTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

		/**
		 * Indexed by column, in parallel with columnClasses and the switch in getValueAt; all
		 * three must keep the same order and length.
		 */
		private final String[] columnKeys = {"colDeliveryNote", "colDeliveryDate", "colStatus", "colReferenceNumber", "colNetAmount",
				"colInvoiceStatus"};

		private final Class[] columnClasses = {Long.class, java.util.Date.class, String.class, String.class, Double.class, Integer.class};

		public int getColumnCount() {
			return columnKeys.length;
		}

		public String getColumnName(int column) {
			return res.getString(columnKeys[column]);
		}

		public Class getColumnClass(int column) {
			return columnClasses[column];
		}

		public Object getValueAt(int row, int column) {
			PackingNote pn = (PackingNote) getObjectAt(row);
			if (pn == null) {
				return null;
			}
			switch (column) {
			case 0:
				return Long.valueOf(pn.getNoteNumber());
			case 1:
				return pn.getDeliveryDate();
			case 2:
				// Shows the status code, or null when the note has no status.
				return pn.getStatus() != null ? pn.getStatus().getCode() : null;
			case 3:
				return pn.getReferenceNumber();
			case 4:
				// The primitive total is boxed to match the Double column class.
				return Double.valueOf(pn.getTotalAmount());
			case 5:
				return Integer.valueOf(pn.getInvoiceStatus());
			default:
				return null;
			}
		}
	}
}
