/*
 * Shows the RouteStop objects of a route in a Swing table and renumbers them after the rows are
 * reordered. updateIndexesForSwap stores the sorter's view-to-model mapping, and
 * recalculateStopNumbers then walks the view order and writes 1, 2, ... into the stops. The
 * mapping must therefore be passed before the renumbering for the numbers to follow the sorted
 * order.
 */
package obvatia.models.delivery;

import obvatia.bl.delivery.RouteStop;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The stops of a route: stop number, customer number and name, stop type, delivery point, active and
 * inactive date, stop key and whether the stop is active. The stop numbers follow the order the
 * stops are shown in (see recalculateStopNumbers).
 */
public class RouteStopTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Route_Res");

	private static final String[] COLUMN_KEYS = {"colStopNumber", "colCustomerNumber", "colCustomerName", "colStopType", "colDeliveryPoint", "colActiveDate", "colInactiveDate", "colStopID", "colActive"};

	private static final Class[] COLUMN_CLASSES = {Integer.class, Long.class, String.class, Integer.class, String.class, java.sql.Date.class, java.sql.Date.class, Long.class, Boolean.class};

	/** model row of each view row, as the sorter of the table gives it (null: the same order) */
	private int[] indexes;

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	public Object getValueAt(int row, int column) {
		RouteStop o = (RouteStop) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Integer.valueOf(o.getStopNumber());
		case 1:
			return o.getCustomer() == null ? null : Long.valueOf(o.getCustomer().getNumber());
		case 2:
			return o.getCustomer() == null ? null : o.getCustomer().getName();
		case 3:
			return Integer.valueOf(o.getStopType());
		case 4:
			return o.getDeliveryPoint() == null ? null : o.getDeliveryPoint().getDescription();
		case 5:
			return o.getActiveDate();
		case 6:
			return o.getInactiveDate();
		case 7:
			return Long.valueOf(o.getStopID());
		case 8:
			return Boolean.valueOf(o.isActive());
		default:
			return null;
		}
	}

	/**
	 * Keeps the order of the rows as the sorted table shows them.
	 */
	public void updateIndexesForSwap(int[] indexes) {
		this.indexes = indexes;
	}

	/**
	 * Numbers the stops 1, 2, ... in the order they are shown, before the row at modelRow is moved;
	 * a stop whose number changes is marked as updated.
	 */
	public void recalculateStopNumbers(int modelRow) {
		int rows = getRowCount();
		for (int viewRow = 0; viewRow < rows; viewRow++) {
			// Uses the stored mapping when it covers this view row, and otherwise the view row
			// itself. For example, indexes {2, 0, 1} makes model row 2 stop 1, model row 0 stop 2
			// and model row 1 stop 3.
			int row = (indexes != null && viewRow < indexes.length) ? indexes[viewRow] : viewRow;
			RouteStop rs = (RouteStop) getObjectAt(row);
			// Only stops whose number actually changes are touched, so a pass that changes nothing
			// leaves the edited flag and the stops' flags as they were.
			if (rs != null && rs.getStopNumber() != viewRow + 1) {
				rs.setStopNumber(viewRow + 1);
				// A stop flagged 'I' keeps that flag; any other renumbered stop is flagged 'U'.
				if (rs.getDbFlag() != 'I') {
					rs.setDbFlag('U');
				}
				isAnythingEdited = true;
			}
		}
		// Fires a full data change even when no number moved, so the whole grid is redrawn.
		fireTableDataChanged();
	}
}
