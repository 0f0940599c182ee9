/*
 * A read-only table of the unique items issued for one work order. getCollection finds the work
 * order ID in the selection criteria and fetches the rows from the garment manager. Each row is an
 * Object array, and the inner model shows its elements from index 1 on while the hidden element 0
 * serves as the row ID. With no usable work order, or no result, the table gets an empty list.
 */
package obvatia.forms.scan;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The unique items a work order issued (ID code, product, size, status), shown in the
 * replacement information of the work order; the conditions name the work order (WORKORDER_ID).
 */
public class IssuedItemsTable extends JABSTablePanel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	public IssuedItemsTable() {
		// Only the show-columns and print buttons are offered.
		super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new ItemsTableModel();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		long workOrderID = getWorkOrderID(sc);
		// Zero, negative or missing IDs, where getWorkOrderID returns -1, skip the server call and
		// give an empty grid.
		if (workOrderID <= 0) {
			return new ArrayList();
		}
		ArrayList rows = getItems(workOrderID);
		// A null result from the server is turned into an empty list, so the grid never receives
		// null.
		return rows != null ? rows : new ArrayList();
	}

	/** The rows of the items of the work order. */
	protected ArrayList getItems(long workOrderID) throws Exception {
		return ProxyAppServer.getInstance().getGarmentMgr().getIssuedItemsForWorkOrder(workOrderID);
	}

	/** The work order of the conditions (WORKORDER_ID), -1 when none. */
	protected long getWorkOrderID(SelectionCriteria sc) {
		if (sc == null) {
			return -1;
		}
		// The first WORKORDER_ID condition with a numeric value wins. For example, an Integer 42
		// gives 42L; a condition whose value is a String is skipped, and -1 follows if no other
		// match exists.
		for (int i = 0; i < sc.getNoConditions(); i++) {
			if ("WORKORDER_ID".equals(sc.getField(i)) && sc.getValue(i) instanceof Number) {
				return ((Number) sc.getValue(i)).longValue();
			}
		}
		return -1;
	}

	/** Rows are id, ID code, product code, size code and status code; the id is not shown. */
	protected class ItemsTableModel extends ABSPOTableModel {

		private final String[] columnKeys = {"colIDCode", "colProduct", "colSize", "colStatus"};

		private transient ABSResourceBundle resModel = ABSResourceBundle.getBundle("WorkOrder_Res");

		public int getColumnCount() {
			return columnKeys.length;
		}

		public String getColumnName(int col) {
			return resModel.getString(columnKeys[col]);
		}

		public Class getColumnClass(int col) {
			return String.class;
		}

		public long getRowID(int row) {
			Object[] r = (Object[]) getObjectAt(row);
			// Element 0 of the row array is the item's id; an empty row slot gives 0.
			return r != null ? ((Number) r[0]).longValue() : 0;
		}

		public Object getValueAt(int row, int col) {
			Object[] r = (Object[]) getObjectAt(row);
			// Columns are shifted by one past the hidden id: column 0 (ID code) reads r[1] and
			// column 3 (status) reads r[4].
			return r != null ? r[col + 1] : null;
		}
	}
}
