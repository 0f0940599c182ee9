/*
 * Shows a count per refusal reason for a multi-read batch, handing back each element of the
 * Object[] row unchanged as the cell value.
 */
package obvatia.models.scan;

import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Why the refused tags of a multi-read batch were refused: per reason the number of tags. A row
 * is an Object[] of the reason text and the count (Long).
 */
public class MultiReadExceptionReasonInfoTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadScan_Res");

	private static final String[] COLUMN_KEYS = {"colExceptionReason", "colQuantity"};

	private static final Class[] COLUMN_CLASSES = {String.class, Long.class};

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
		Object[] o = (Object[]) getObjectAt(row);
		// Column n is o[n], so the row array must hold the reason text at 0 and the count at 1,
		// matching COLUMN_CLASSES.
		return o == null ? null : o[column];
	}
}
