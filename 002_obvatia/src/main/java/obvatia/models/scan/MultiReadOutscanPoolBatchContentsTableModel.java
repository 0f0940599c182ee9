/*
 * Shows the contents of a pool outscan multi-read batch in ten read-only columns, one
 * MultiReadOutscanPoolBatchContents per row. Headers come from the resource bundle by key, and the
 * column types come from COLUMN_CLASSES. Both are indexed by the same column number as the switch
 * in getValueAt, so the arrays and the switch must stay in step. The seven quantity columns are
 * read from the row object as they are; none of them is computed here.
 */
package obvatia.models.scan;

import obvatia.bl.scan.MultiReadOutscanPoolBatchContents;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Contents of a pool outscan multi-read batch per product, size and finishing method: ordered, delivered, balance and read quantities.
 */
public class MultiReadOutscanPoolBatchContentsTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadScan_Res");

	private static final String[] COLUMN_KEYS = {"colProduct", "colSize", "colFinishingMethod", "colQuantityOrdered", "colQuantityDelivered", "colBalance", "colApprovedQuantity", "colActualDelivery", "colBalanceActualDelivery", "colQuantityScanned"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, Long.class, Long.class, Long.class, Long.class, Long.class, Long.class, Long.class};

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
		MultiReadOutscanPoolBatchContents o = (MultiReadOutscanPoolBatchContents) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			// The code is followed by a space only when it is present. Code null and description
			// "Jacket" give "Jacket", and both null give an empty string. A missing description
			// leaves "CODE " with its trailing space.
			return (o.getProductCode() == null ? "" : o.getProductCode() + " ") + (o.getProductDescription() == null ? "" : o.getProductDescription());
		case 1:
			return o.getSizeDescription();
		case 2:
			return o.getFinishingMethodDescription();
		case 3:
			return Long.valueOf(o.getQuantityOrdered());
		case 4:
			return Long.valueOf(o.getQuantityDelivered());
		case 5:
			return Long.valueOf(o.getBalance());
		case 6:
			return Long.valueOf(o.getApprovedQuantity());
		case 7:
			return Long.valueOf(o.getActualDelivery());
		case 8:
			return Long.valueOf(o.getBalanceBasedOnActualDelivery());
		case 9:
			return Long.valueOf(o.getQuantityScanned());
		default:
			return null;
		}
	}
}
