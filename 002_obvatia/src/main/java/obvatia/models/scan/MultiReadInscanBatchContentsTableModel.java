/*
 * Shows the contents of a multi-read inscan batch in a three-column table, one
 * MultiReadInscanBatchContents per row.
 */
package obvatia.models.scan;

import obvatia.bl.scan.MultiReadInscanBatchContents;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Contents of a multi-read batch per product and size: the quantity read.
 */
public class MultiReadInscanBatchContentsTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadScan_Res");

	private static final String[] COLUMN_KEYS = {"colProduct", "colSize", "colQuantity"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, Long.class};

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
		MultiReadInscanBatchContents o = (MultiReadInscanBatchContents) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			// Adds the separating space only when a description exists: code A12 with no
			// description gives just A12, and with both missing the cell is an empty string.
			return (o.getProductCode() == null ? "" : o.getProductCode()) + (o.getProductDescription() == null ? "" : " " + o.getProductDescription());
		case 1:
			return o.getSizeDescription();
		case 2:
			// The quantity is boxed as Long, the class declared for column 2.
			return Long.valueOf(o.getQuantity());
		default:
			return null;
		}
	}
}
